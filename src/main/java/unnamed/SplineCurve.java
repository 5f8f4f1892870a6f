package unnamed;

import androidx.constraintlayout.core.motion.utils.CurveFit;

import java.text.DecimalFormat;

/**
 * Base for phase-driven waveforms. Each curve holds at most 10 keyed points in parallel arrays,
 * and an 11th addPoint overruns them.
 */
abstract public class SplineCurve {
    public static float TAU = (float) (2 * Math.PI);
    public int[] times = new int[10];
    public float[][] values = new float[10][3];
    public float [] scratch = new float[3];
    public int pointCount;
    public String label;
    public long time;
    public int waveform = 0;
    public CurveFit spline;
    public boolean valid = false;
    public float lastValue = Float.NaN;

    /**
     * Evaluates signal from 0 to 1 to -1 to 1
     * @param phase a number from 0 to 1
     * @return a number from -1 to 1
     */
    public float evaluate(float phase) {
        // The result is 1 - x for the cases that break out of the switch instead of returning
        // directly.
        float x;
        switch (waveform) {
            // Unknown waveform codes fall through to the sine case.
            default:
            case 0:
                return (float) Math.sin(TAU * phase);
            case 1:
                return Math.signum(TAU * phase);
            case 2:
                x = Math.abs(phase);
                break;
            case 3:
                // This is a sawtooth. Phase 0 gives 0, 0.25 gives 0.5 and 0.5 wraps to -1. Java's
                // % keeps the sign of a negative phase.
                return ((phase *2 + 1) % 2) - 1;
            case 4:
                // This is the sawtooth shifted by one. Phase 0.25 gives x = 1.5, so the method
                // returns -0.5.
                x = ((phase *2 + 1) % 2);
                break;
            case 5:
                return (float) Math.cos(TAU * phase);
            case 6:
                // This is a squared triangle. Phase 0 gives f = -1 and returns 0, and phase 0.25
                // gives f = 0 and returns 1, so output stays within 0 to 1.
                float f = 1 - Math.abs(4 * phase % 4 - 2);
                x = (f * f);
                break;
        }
        return 1-x;
    }

    /**
     * The waveform only ever rises: the largest "before" seen across all points wins.
     */
    public void addPoint(int time, float x, float y, int before, float after) {
        times[pointCount] = time;
        float[] f = values[pointCount];
        f[0] = x;
        f[1] = y;
        f[2] = after;
        // Points are stored in arrival order, and build() sorts them later.
        waveform = Math.max(waveform, before);
        pointCount++;
    }

    public void setTime(long time) {
        this.time =time;
    }
    public void setLabel(String str) {
        label = str;
    }
    /**
     * Sorts the int keys and moves the matching rows of p with them, so each time stays paired
     * with its values.
     */
    public abstract static class PointSorter {


        /**
         * This is an iterative quicksort over the inclusive range [low, high], with an explicit
         * stack instead of recursion.
         */
        public static void sort(int[] values, float[][] p, int low, int high) {
            // Create an auxiliary stack
            int[] stack = new int[values.length + 10];

            // initialize top of stack
            int top = -1;
            int pivotIndex;

            // push initial values of l and h to stack
            stack[++top] = high;
            stack[++top] = low;

            // Keep popping from stack while is not empty
            while (top >= 0) {
                // Pop h and l
                low = stack[top--];
                high = stack[top--];

                // Set pivot element at its correct position
                // in sorted array
                pivotIndex = partition(values, p, low, high);

                // If there are elements on left side of pivot,
                // then push left side to stack
                if (pivotIndex - 1 > low) {
                    stack[++top] = pivotIndex - 1;
                    stack[++top] = low;
                }

                // If there are elements on right side of pivot,
                // then push right side to stack
                if (pivotIndex + 1 < high) {
                    stack[++top] = high;
                    stack[++top] = pivotIndex + 1;
                }
            }
        }

        /**
         * This function takes last element as pivot, places
         * the pivot element at its correct position in sorted
         * array, and places all smaller (smaller than pivot)
         * to left of pivot and all greater elements to right
         * of pivot
         */
        public static int partition(int[] values, float[][] p, int lowIndex, int highIndex) {
            // This is a Lomuto partition, and keys equal to the pivot go left. For [3,1,2] the
            // result is [1,2,3] with index 1 returned.
            int x = values[highIndex];
            int i = lowIndex;
            for (int j = lowIndex; j < highIndex; j++) {
                {
                    if (values[j] <= x) {
                        swap(values, p, i, j);
                        i++;
                    }
                }
            }
            swap(values, p, i, highIndex);
            return i;
        }

        public static void swap(int[] values, float[][] p, int i, int j) {
            int x = values[i];
            values[i] = values[j];
            values[j] = x;
            // Only the row references are exchanged; the row contents are not copied.
            float[] tempRow = p[i];
            p[i] = p[j];
            p[j] = tempRow;
        }
    }

    public void build(int type) {
        // With no points, spline keeps whatever it held before.
        if (pointCount == 0) {
            System.err.println("Error no points added to " + label);
            return;
        }
        // Only the first pointCount entries are sorted. Quicksort is not stable, so which row
        // survives a duplicate time is unspecified.
        PointSorter.sort(times, values, 0, pointCount - 1);
        int dim_count = 0;
        for (int i = 0; i < pointCount; i++) {
            if (i == 0 || times[i] != times[i - 1]) {
                dim_count++;
            }
        }
        // Forced to at least 1 so the arrays below are never zero-length.
        if (dim_count == 0) dim_count = 1;
        double[] t2 = new double[dim_count];
        double[][] v2 = new double[dim_count][3];
        int i = 0;
        for (int k = 0; k < pointCount; k++) {
            // Repeated times are dropped, and only the first row after sorting is kept.
            if (k > 0 && times[k] == times[k - 1]) {
                continue;
            }
            // Times are scaled by 1/100, so 250 becomes 2.5.
            t2[i] = times[k] * .01D;
            v2[i][0] = values[k][0];
            v2[i][1] = values[k][1];
            v2[i][2] = values[k][2];
            i++;
        }
        spline = CurveFit.get(type, t2, v2);
    }

    @Override
    public String toString() {
        String str = label;
        DecimalFormat df = new DecimalFormat("##.##");
        for (int i = 0; i < pointCount; i++) {
            str += "[" + times[i] + " , " + df.format(values[i][0]) + " , " + df.format(values[i][1]) + " , " + df.format(values[i][2]) + "] ";
        }
        return str;
    }
}
