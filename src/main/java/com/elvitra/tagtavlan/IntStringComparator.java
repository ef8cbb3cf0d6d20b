/*
 * Orders strings by the number made from all their digits and falls back to plain string order
 * when those numbers tie, so "9" sorts before "10".
 */
package com.elvitra.tagtavlan;

import java.util.Comparator;

public class IntStringComparator implements Comparator<String>
{
	private int parseDigits(String s)
	{
		s = s.replaceAll("\\D", "");

		try
		{
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		}
		catch (Exception e)
		{
			Common.ignoreException(e);
		}

		return 0;
	}

	@Override
	public int compare(String s1, String s2)
	{
		int s1Value = parseDigits(s1);
		int s2Value = parseDigits(s2);

		int result = s1Value - s2Value;

		if (result == 0 && !s1.equals(s2))
			return s1.compareTo(s2);

		return result;
	}
}
