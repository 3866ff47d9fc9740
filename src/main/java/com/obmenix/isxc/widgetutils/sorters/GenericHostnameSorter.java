package com.obmenix.isxc.widgetutils.sorters;

import java.math.BigInteger;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Sorts host names and IP addresses in natural order: runs of digits compare as numbers and the
 * other characters ignore case. So IPv4 addresses sort by octet (10.0.0.9 before 10.0.0.10) and
 * host names by their numbers (host2 before host10). An element without text comes first.
 */
public class GenericHostnameSorter extends GenericTextSorter {

	public GenericHostnameSorter(ILabelProvider labelProvider) {
		super(labelProvider, GenericHostnameSorter::compareNaturally);
	}

	private static int compareNaturally(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			int result;
			// A digit facing a letter goes to the character branch, so in ASCII a digit sorts
			// before a letter, for example '9' before 'a'.
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				int endA = endOfDigits(a, i);
				int endB = endOfDigits(b, j);
				// BigInteger keeps digit runs longer than a long from overflowing. Leading zeros
				// do not count, so 007 and 7 tie and the rest decides.
				result = new BigInteger(a.substring(i, endA)).compareTo(new BigInteger(b.substring(j, endB)));
				i = endA;
				j = endB;
			} else {
				// Only ASCII digits start a numeric run; every other character compares one by
				// one, lowercased.
				result = Character.compare(Character.toLowerCase(a.charAt(i)), Character.toLowerCase(b.charAt(j)));
				i++;
				j++;
			}
			if (result != 0) {
				return result;
			}
		}
		// One text is a prefix of the other: the shorter one comes first.
		return Integer.compare(a.length() - i, b.length() - j);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static int endOfDigits(String text, int start) {
		int end = start;
		while (end < text.length() && isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}
}
