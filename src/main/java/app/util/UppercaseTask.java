/*
 * When run, stores InputState.pendingText upper-cased under the default locale into
 * InputState.label.
 */
package app.util;

public class UppercaseTask implements Runnable {

    @Override
    public void run() {
        InputState.label = InputState.pendingText.toUpperCase();
    }
}
