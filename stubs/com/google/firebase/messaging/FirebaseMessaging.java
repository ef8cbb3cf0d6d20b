// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), which these machines lack.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Topic subscriptions, kept in memory for this process; no server is told. A name outside the
 * allowed topic characters is not subscribed, as the service refuses it.
 */
public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String TOPIC_PREFIX = "/topics/";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        String name = normalise(topic);
        if (name == null) return;
        synchronized (topics) {
            topics.add(name);
        }
    }

    public void unsubscribeFromTopic(String topic) {
        String name = normalise(topic);
        if (name == null) return;
        synchronized (topics) {
            topics.remove(name);
        }
    }

    /** Stand-in only: the topics now subscribed, in subscription order. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }

    private static String normalise(String topic) {
        if (topic == null) return null;
        String name = topic.startsWith(TOPIC_PREFIX) ? topic.substring(TOPIC_PREFIX.length()) : topic;
        return TOPIC_NAME.matcher(name).matches() ? name : null;
    }
}
