/*
 * Checks the byte layout of frames built by PacketModel and DeviceCommandFactory: length field,
 * end mark and a CRC taken over type through end mark. It also supplies the bytes and packet
 * helpers that the other tests use to build incoming data.
 */
package jp.co.brinelin.asreader.a24d.communicationmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.devicemanager.DeviceCommandFactory;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.DeviceCommandType;
import jp.co.brinelin.asreader.testing.Singletons;

/** The reader frame (BB type code len payload 7E CRC-16 CCITT). */
@RunWith(RobolectricTestRunner.class)
public class PacketModelTest {
    @Before
    public void reset() {
        Singletons.reset(DeviceCommandFactory.class);
    }

    public static byte[] bytes(int... values) {
        // Each int keeps only its low eight bits, so callers can write 0xBB or 200 without casts.
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A reader packet (type 01) with its CRC: BB type code length payload 7E CRC. */
    public static byte[] packet(int code, int... payload) {
        PacketModel p = new PacketModel();
        // Type 01 is used for reader-side packets in the tests, while commands from the SDK use
        // MESSAGE, which frames as type 00.
        p.setCommand((byte) 0x01, (byte) code, bytes(payload));
        return p.toByteArray();
    }

    @Test
    public void framesCarryLengthEndMarkAndCrcOverTypeToEndMark() {
        // The nine digits are the usual CRC check input; 0x29B1 fixes the CCITT variant with
        // initial value FFFF.
        assertEquals(0x29B1, PacketModel.crc16("123456789".getBytes(), 0, 9));

        PacketModel reboot = new PacketModel();
        // A null payload is framed as length 00 00 and read back through getPayload as an empty
        // array.
        reboot.setCommand(AsReaderPacket.MESSAGE.getByte(), (byte) 0x08, null);
        assertArrayEquals(bytes(0xBB, 0x00, 0x08, 0x00, 0x00, 0x7E, 0x0B, 0x96), reboot.toByteArray());
        assertArrayEquals(bytes(0xBB, 0x00, 0x08, 0x00, 0x00, 0x7E), reboot.toByteArrayNotCRC());
        assertEquals(0, reboot.getPayload().length);

        DeviceCommandFactory factory = DeviceCommandFactory.getInstance();
        // setPayload sets the length itself; addPayload counts once updateLength runs.
        PacketModel hid = factory.create(DeviceCommandType.GET_HID_MODE);
        // GET_HID_MODE gives code BA with no payload of its own, so these two bytes make up the
        // whole payload.
        hid.setPayload(bytes(0x01, 0x00));
        assertArrayEquals(bytes(0xBB, 0x00, 0xBA, 0x00, 0x02, 0x01, 0x00, 0x7E, 0xC9, 0x61), hid.toByteArray());
        PacketModel settings = factory.create(DeviceCommandType.SET_READER_SETTING);
        // The five bytes land in the order they are added, after the empty payload that the
        // factory gives SET_READER_SETTING.
        for (int b : new int[]{0xFF, 0x00, 0xFF, 0xFF, 0x00}) {
            settings.addPayload((byte) b);
        }
        settings.updateLength();
        assertArrayEquals(bytes(0xBB, 0x00, 0xAB, 0x00, 0x05, 0xFF, 0x00, 0xFF, 0xFF, 0x00, 0x7E, 0xCB, 0x4D),
                settings.toByteArray());
    }
}
