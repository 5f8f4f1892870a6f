package unnamed;

/**
 * A curve of the given type over the points it was created from.
 */
public class CurveFitter {
    public final int type;
    public final double[] times;
    public final double[][] values;

    private CurveFitter(int type, double[] times, double[][] values) {
        this.type = type;
        this.times = times;
        this.values = values;
    }

    public static CurveFitter create(int type, double[] times, double[][] values) {
        return new CurveFitter(type, times, values);
    }
}
