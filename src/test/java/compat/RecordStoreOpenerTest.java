package compat;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import com.quavovia.Roshan.DeviceTestCase;

public class RecordStoreOpenerTest extends DeviceTestCase {

    @Test(expected = RecordStoreNotFoundException.class)
    public void aMissingStoreOpenedWithoutCreateThrows() throws Exception {
        RecordStoreOpener.open("46", false, -94, 0);
    }
}
