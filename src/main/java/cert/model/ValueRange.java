/*
 * Integer range with min and max, plus two shared sentinel instances meaning "no range" and "any
 * value". The sentinels are recognised by identity, not by their bounds, and parse and toString
 * convert between ranges and text.
 */
package cert.model;

public class ValueRange {

	public int min;
	public int max;

	public static class Constants {

		public static final ValueRange NONE = new ValueRange(-1, -1);
		public static final ValueRange ANY = new ValueRange(0, Integer.MAX_VALUE);

	}

	public ValueRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public static ValueRange any() {
		return Constants.ANY;
	}

	public static ValueRange none() {
		return Constants.NONE;
	}

	/**
	 * Compared by reference, so new ValueRange(0, Integer.MAX_VALUE) is not any and prints as
	 * "0,2147483647".
	 */
	public boolean isAny() {
		return this == Constants.ANY;
	}

	public boolean isNone() {
		return this == Constants.NONE;
	}

	/**
	 * "" 為 none, "*" 為 any, 否則為 "n" 或 "min,max"; 不檢查範圍
	 */
	public static ValueRange parse(String text) {
		if (text == null) {
			return null;
		} else if (text.equals("")) {
			return none();
		} else if (text.equals("*")) {
			return any();
		} else {
			// "3" gives 3..3 and "2,5" gives 2..5. Parts past the second are ignored, "2," splits
			// to one part and gives 2..2, and a non-number throws NumberFormatException.
			String[] part = text.split(",");
			if (part.length == 1) {
				int i = Integer.valueOf(part[0]);
				return new ValueRange(i, i);
			} else {
				return new ValueRange(Integer.valueOf(part[0]), Integer.valueOf(part[1]));
			}
		}
	}

	@Override
	public String toString() {
		if (isNone()) {
			return "";
		}
		if (isAny()) {
			return "*";
		}
		return min + "," + max;
	}

}
