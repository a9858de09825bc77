/*
 * Static helpers that randomly divide a total into parts. splitIntoParts cuts totalSize into four
 * quarters and gives each quarter a share of the part count. splitEvenly then scatters each
 * quarter's pieces around their mean, and the sort helpers order them. randomBelow supplies all
 * randomness from one shared Random, and sumWithTail adds up a prefix of sizes with a scaled last
 * entry.
 */
import java.util.Random;

public final class RandomUtil {
	public static Random random = new Random();

	public static final int[] splitIntoParts(int partCount, int totalSize, int weightedIndex) {
		int[] result = new int[partCount];
		int[][] tempArrays = new int[4][];
		int[] partWeights = new int[4];
		int[] baseSizes = new int[4];
		// The first three quarters get totalSize/4 and the last takes the remainder, so totalSize
		// 10 gives 2, 2, 2, 4.
		for (int i = 0; i < baseSizes.length - 1; i++) {
			baseSizes[i] = totalSize / baseSizes.length;
		}
		baseSizes[baseSizes.length - 1] =
			totalSize - baseSizes[0] * (baseSizes.length - 1);
		// The weighted quarter gets 23% of the parts and the others 27%, with rounding leftovers
		// going to one quarter; for example, partCount 10 in case 0 gives 2, 2, 2, 4.
		switch (weightedIndex) {
		case 0:
			partWeights[0] = (partCount * 23) / 100;
			partWeights[1] = (partCount * 27) / 100;
			partWeights[2] = (partCount * 27) / 100;
			partWeights[3] = partCount - partWeights[0] - partWeights[1] - partWeights[2];
			break;
		case 1:
			partWeights[0] = (partCount * 27) / 100;
			partWeights[1] = (partCount * 23) / 100;
			partWeights[2] = (partCount * 27) / 100;
			partWeights[3] = partCount - partWeights[0] - partWeights[1] - partWeights[2];
			break;
		case 2:
			partWeights[0] = (partCount * 27) / 100;
			partWeights[1] = (partCount * 27) / 100;
			partWeights[2] = (partCount * 23) / 100;
			partWeights[3] = partCount - partWeights[0] - partWeights[1] - partWeights[2];
			break;
		case 3:
			partWeights[0] = (partCount * 27) / 100;
			partWeights[1] = (partCount * 27) / 100;
			partWeights[2] = partCount - partWeights[0] - partWeights[1] - (partCount * 23) / 100;
			partWeights[3] = (partCount * 23) / 100;
			break;
		}
		int index = 0;
		for (int i = 0; i < tempArrays.length; i++) {
			// Quarter 0, when weighted, is always ascending; every other quarter is kept as is,
			// sorted ascending or sorted descending, each with a one-in-three chance.
			if (i == weightedIndex && i == 0) {
				tempArrays[i] = sortAscending(splitEvenly(partWeights[i], baseSizes[i]));
			} else {
				int sortMode;
				if ((sortMode = randomBelow(3)) == 0) {
					tempArrays[i] = splitEvenly(partWeights[i], baseSizes[i]);
				} else if (sortMode == 1) {
					tempArrays[i] = sortAscending(splitEvenly(partWeights[i], baseSizes[i]));
				} else {
					tempArrays[i] = sortDescending(splitEvenly(partWeights[i], baseSizes[i]));
				}
			}
			// The weights add up to partCount, so index ends exactly at the end of result.
			for (int j = 0; j < tempArrays[i].length; j++) {
				result[index] = tempArrays[i][j];
				index++;
			}
		}
		return result;
	}

	public static final int[] sortAscending(int[] arr) {
		for (int i = 0; i < arr.length - 1; i++) {
			for (int j = i + 1; j < arr.length; j++) {
				if (arr[i] > arr[j]) {
					int swap = arr[i];
					arr[i] = arr[j];
					arr[j] = swap;
				}
			}
		}
		return arr;
	}

	public static final int[] sortDescending(int[] arr) {
		for (int i = 0; i < arr.length - 1; i++) {
			for (int j = i + 1; j < arr.length; j++) {
				if (arr[j] > arr[i]) {
					int temp = arr[i];
					arr[i] = arr[j];
					arr[j] = temp;
				}
			}
		}
		return arr;
	}

	public static final int[] splitEvenly(int partCount, int targetSum) {
		int baseValue = targetSum / partCount;
		int[] result = new int[partCount];
		int sum = 0;
		// Deviation starts at minus the division remainder and tracks how far the pieces so far
		// stray from baseValue. Once it reaches variationRange, the next piece is forced down or
		// up to pull back.
		int deviation = -(targetSum - (baseValue * partCount));
		int variationRange = (baseValue / 2) + 1;
		for (int i = 0; i < partCount - 1; i++) {
			int direction;
			if (deviation >= variationRange) {
				direction = 1;
			} else if (deviation <= -variationRange) {
				direction = 2;
			} else {
				direction = 0;
			}
			int variation = randomBelow(variationRange);
			int coin;
			// Parsed as (coin 0 and no forced direction) or forced down; for example, partCount 4
			// and targetSum 10 give base 2, deviation -2 and range 2, which forces the first piece
			// up to 2 or 3.
			if ((coin = randomBelow(2)) == 0 && direction == 0 || direction == 1) {
				result[i] = baseValue - variation;
			} else {
				result[i] = baseValue + variation;
			}
			sum += result[i];
			deviation += result[i] - baseValue;
		}
		// The last piece absorbs the remainder, so the pieces always sum to targetSum.
		result[partCount - 1] = targetSum - sum;
		return result;
	}

	public static final int sumWithTail(
		int count,
		int[] segmentSizes,
		int tailProportionPermille,
		int fallbackValue) {
		int sum = 0;
		// Entries past the end of the array count as 20, and the last counted entry is scaled by
		// permille; sizes {10,30}, count 3 and 500 give 10 + 30 + 15 = 55.
		for (int i = 0; i < count; i++) {
			if (i == count - 1) {
				if (i >= segmentSizes.length) {
					sum +=
						(segmentSizes[segmentSizes.length - 1]
							* tailProportionPermille)
							/ 1000;
				} else {
					sum += (segmentSizes[i] * tailProportionPermille) / 1000;
				}
			} else if (i >= segmentSizes.length) {
				sum += 20;
			} else {
				sum += segmentSizes[i];
			}
		}
		return sum;
	}

	public static final int randomBelow(int maxValue) {
		int value;
		// The result lies in 0..maxValue-1 except for Integer.MIN_VALUE, whose negation stays
		// negative.
		if ((value = random.nextInt()) < 0) {
			value = -value;
		}
		return value % maxValue;
	}
}
