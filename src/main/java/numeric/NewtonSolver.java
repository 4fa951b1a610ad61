package numeric;

/**
 * Finds a root of evaluate(x) by Newton's method, from a start value and the derivative.
 */
public abstract class NewtonSolver {
    protected abstract double evaluate(double x);

    protected abstract double derivative(double x);

    /**
     * Called when maxTrials steps did not bring the step below the tolerance; x is the last
     * estimate, fx its value and dx the last step. Does nothing unless overridden, and solve then
     * returns x.
     */
    protected void onTrialLimit(int trialIndex, double x, double fx, double dx) {
    }

    /**
     * Steps x by -f(x)/f'(x) from x0 until a step is smaller than tolerance, and returns the
     * last x.
     */
    public double solve(double x0, double tolerance, int maxTrials) {
        double x = x0, fx = Double.NaN, dx = Double.NaN;
        for (int i = 0; i < maxTrials; i++) {
            fx = evaluate(x);
            dx = fx / derivative(x);
            x -= dx;
            if (Math.abs(dx) < tolerance) return x;
        }
        onTrialLimit(maxTrials, x, fx, dx);
        return x;
    }
}
