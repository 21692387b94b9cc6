package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectTest extends JobBase {

    @Test
    public void emptyAppIdFails() {
        Noah.connect(host, "", "example-secret", Noah.TYPE_ANDROID);
        assertEquals("onConnect 901", awaitResult("onConnect "));
        assertNotNull(Noah.getLastErrorMessage());
    }

    @Test
    public void connectSucceeds() {
        connect();
        assertEquals("onConnect 900", awaitResult("onConnect "));
        assertTrue(Noah.isConnect());
        assertTrue(!"0".equals(Noah.getNoahID()));
    }
}
