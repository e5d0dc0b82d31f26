/*
 * Checks that ReaderHandlerFactory builds the handler class matching the stored reader type, with
 * BBPOS_EMVSWIPE used when none has been set, and that fromType maps names to types. Each
 * setReaderType call changes what the next getHandler call returns.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bbpos.emvswipe.EmvSwipeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

@RunWith(RobolectricTestRunner.class)
public class ReaderHandlerFactoryTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // A new EMVSwipeHandler is passed only to reach the controller through getInstance so that
        // it can be deleted after the test.
        EmvSwipeController.getInstance(context, new EMVSwipeHandler(context, null, null)).deleteEmvSwipeController();
    }

    @Test
    public void storedReaderTypePicksTheHandler() {
        assertEquals(ReaderHandlerFactory.ReaderType.BBPOS_EMVSWIPE, ReaderHandlerFactory.getReaderType(context));
        assertTrue(ReaderHandlerFactory.getHandler(context, null, null, null) instanceof EMVSwipeHandler);
        ReaderHandlerFactory.setReaderType(context, ReaderHandlerFactory.ReaderType.BBPOS_CSWIPER);
        assertTrue(ReaderHandlerFactory.getHandler(context, null, null, null) instanceof CSwiperReaderHandler);
        ReaderHandlerFactory.setReaderType(context, ReaderHandlerFactory.ReaderType.WisePad_BT_EMVSWIPE);
        // The WisePad handler is built with a device address and reports itself as wireless.
        IReaderHandler handler = ReaderHandlerFactory.getHandler(context, null, "00:11:22:33:44:55", null);
        assertTrue(handler instanceof WisePadReaderHandler);
        assertTrue(handler.isWireless());
        // fromType accepts the lower-case name and gives null for a name it does not know.
        assertEquals(ReaderHandlerFactory.ReaderType.BBPOS_CSWIPER, ReaderHandlerFactory.ReaderType.fromType("bbpos_cswiper"));
        assertEquals(null, ReaderHandlerFactory.ReaderType.fromType("unknown"));
    }
}
