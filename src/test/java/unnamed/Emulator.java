/*
 * Builds MicroEmulator's device setup once per JVM, guarded by a static flag inside a synchronized
 * method. It supplies an EmulatorContext backed by J2SE display, input and font classes, passes
 * in-memory record store options to Common, then sizes the created device's screen.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's headless device once (240x320, record stores in memory), so
 * tests can create Canvas, Image and RecordStore objects without a window.
 */
final class Emulator {
    /**
     * Read and written only inside the synchronized init, so concurrent callers wait and later
     * calls return at once.
     */
    private static boolean ready;

    static synchronized void init() {
        if (ready) {
            return;
        }
        // Set before any AWT-backed object below is built, so they work without a screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // Receives the context under construction.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Names without a leading slash resolve relative to the unnamed package.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        new Common(context).initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // The cast assumes the device created from J2SEDevice.class carries a J2SEDeviceDisplay.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Display and paintable areas share one 240x320 rectangle at the origin, so the whole
        // screen is paintable.
        Rectangle screen = new Rectangle(0, 0, 240, 320);
        display.setDisplayRectangle(screen);
        display.setDisplayPaintable(screen);
        // Set last, so an exception above leaves it false and the next call retries.
        ready = true;
    }
}
