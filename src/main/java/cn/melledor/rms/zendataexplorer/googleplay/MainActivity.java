/*
 * Entry activity that inherits all Capacitor bridge behavior and adds nothing of its own.
 */
package cn.melledor.rms.zendataexplorer.googleplay;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
