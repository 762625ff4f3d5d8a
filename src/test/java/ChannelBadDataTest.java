/*
 * Boots the launcher on a copy of the channel data whose icon file holds plain text, so the
 * download succeeds but the image can't be decoded, and expects the error Alert.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import stubs.ChannelServer;

/** S3: a config that downloads but does not parse shows the error Alert. */
public class ChannelBadDataTest {

    @Test
    public void badIconShowsTheAlert() throws Exception {
        File dir = ChannelCacheTest.copy();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "teal.png"))) {
            out.write("not an image".getBytes());
        }
        assertEquals("Error", ChannelErrorTest.alert(new ChannelServer(dir, 0)).getTitle());
    }
}
