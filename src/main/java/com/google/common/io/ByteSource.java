package com.google.common.io;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public abstract class ByteSource {
    protected ByteSource() {
    }

    public CharSource a(Charset charset) {
        return new AsCharSource(charset);
    }

    public abstract InputStream c() throws IOException;

    /**
     * Returns the number of bytes copied. The source stream is closed, but the output stream is
     * left open.
     */
    public long b(OutputStream output) throws IOException {
        Preconditions.j(output);
        Closer closer = Closer.a();
        try {
            return ByteStreams.b((InputStream) closer.b(c()), output);
        } catch (Throwable e) {
            // Closer rethrows the failure, and any error from closing is kept with it rather than
            // replacing it.
            throw closer.g(e);
        } finally {
            closer.close();
        }
    }

    public byte[] d() throws IOException {
        Closer closer = Closer.a();
        try {
            InputStream in = (InputStream) closer.b(c());
            // When the size is known in advance, the read can size its buffer up front. Otherwise
            // it reads until end of stream.
            Optional size = e();
            return size.c() ? ByteStreams.e(in, ((Long) size.b()).longValue()) : ByteStreams.d(in);
        } catch (Throwable e) {
            throw closer.g(e);
        } finally {
            closer.close();
        }
    }

    /**
     * Size is unknown unless a subclass overrides this.
     */
    public Optional e() {
        return Optional.a();
    }

    class AsCharSource extends CharSource {
        final Charset a;

        AsCharSource(Charset charset) {
            this.a = (Charset) Preconditions.j(charset);
        }

        @Override
        public Reader a() throws IOException {
            return new InputStreamReader(ByteSource.this.c(), this.a);
        }

        @Override
        public String b() throws IOException {
            return new String(ByteSource.this.d(), this.a);
        }

        @Override
        public String toString() {
            String sourceName = ByteSource.this.toString();
            String charsetName = String.valueOf(this.a);
            int length = String.valueOf(sourceName).length();
            // The 15 extra characters are ".asCharSource(" (14) plus ")" (1).
            StringBuilder stringBuilder = new StringBuilder((length + 15) + charsetName.length());
            stringBuilder.append(sourceName);
            stringBuilder.append(".asCharSource(");
            stringBuilder.append(charsetName);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }
    }
}
