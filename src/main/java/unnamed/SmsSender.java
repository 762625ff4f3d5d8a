package unnamed;

import com.moderati.j2me.FakerMidlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
	private static SmsSender instance = new SmsSender();

  private String address = null;
  private String message = null;
  /**
   * volatile so the clear done by the sending thread is seen by later send calls.
   */
  private volatile boolean sending = false;
  public FakerMidlet midlet;

  private SmsSender() {}

  public static SmsSender getInstance()
	{
		return instance;
	}

  public synchronized void send(String recipient, String sms) {
    if (sending) {
      return;
    }
    // Set here, not in the thread, so that a second send before the thread runs is dropped.
    sending = true;
    address = recipient;
    message = sms;
    new Thread(this).start();
  }

  /**
   * Every exception and error is swallowed, so sending is always cleared and a later send can go
   * ahead.
   */
  public void run() {
    try {
      sendSms();
    } catch (Exception ex) {
    } catch (Error er) {
    }
    sending = false;
  }

  private void sendSms() {
    String dest = "sms://" + address;
    MessageConnection sc = null;

    try {
      sc = (MessageConnection) Connector.open(dest);
      final TextMessage textMessage = (TextMessage) sc.newMessage(MessageConnection.TEXT_MESSAGE);
      textMessage.setAddress(dest);
      textMessage.setPayloadText(message);
      sc.send(textMessage);
    } catch (Exception ex) {
      // midlet must be set before a failure, as the alert goes through it.
      if (ex.getMessage() != null && !"".equals(ex.getMessage())) {
        midlet.addAlert("Send Sms Error", ex.getMessage(), 4);
      } else {
        midlet.addAlert("Send Sms Error", "Oops, there was a problem sending that message. Press OK to try again. If you need help, email help@sms-tool.example", 4);
      }
    } finally {
      if (sc != null) {
        try {
          sc.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
