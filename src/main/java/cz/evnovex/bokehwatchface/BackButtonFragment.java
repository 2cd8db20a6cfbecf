/*
 * A single-method contract through which ConfigurationFragment receives back presses.
 */
package cz.evnovex.bokehwatchface;

public interface BackButtonFragment {
    void onBackPressed();
}
