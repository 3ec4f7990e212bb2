package gr.garlelia.sfa;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final CordovaHost host = new CordovaHost();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void appStartsAndPluginsAnswerThroughCordova() throws Exception {
        assertTrue(host.activity.getApplication() instanceof Globals);
        assertTrue(host.call("GarleliaUtils", "coolMethod", "hello").contains("S01 GarleliaUtils1 shello"));
        assertTrue(host.call("starPrinter", "coolMethod", "hi").contains("S01 starPrinter2 shi"));
    }
}
