/*
 * The main activity, reporting that analysis is never running; everything else is inherited from
 * MainActivityBase.
 */
package jp.branotix.nobapp.soundanalyzer;

public class MainActivity extends MainActivityBase {
    @Override
    boolean isAnalysisRunning() {
        return false;
    }
}
