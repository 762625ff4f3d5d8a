// Starts the stand-in servers of the suite on 127.0.0.1; run.sh kills this process when the
// emulator window closes.
package stubs;

import java.io.File;

public class StandIns {

    public static void main(String[] args) throws Exception {
        ChannelServer channels = new ChannelServer(new File("stubs/data/channels"), 8101);
        channels.start();
        System.out.println("channel-list stand-in on 127.0.0.1:" + channels.getPort());
        ContentServer content = new ContentServer(8107, new File("stubs/data/content"));
        content.start();
        System.out.println("content stand-in on 127.0.0.1:" + content.getPort());
        ImServer im = new ImServer(8108, new File("stubs/data/im-accounts.txt"), 600);
        im.start();
        System.out.println("IM server stand-in on 127.0.0.1:" + im.getPort());
    }
}
