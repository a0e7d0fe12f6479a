/*
 * The jobs that talk to the server, through the receiver, the card, PjNet and the server stand-in:
 * who is calling, the topics' extras, saving, saving offline and the team message.
 */
package in.garvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import in.garvoto.stub.SignIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test ends calls, works the card by its texts and then checks the card, the toasts, any
 * started intent and what the server kept in calls, sent and data.
 */
public class ServerJobsTest extends CardTest {
  JSONObject lastCall() throws Exception { return server.calls.getJSONObject(server.calls.length() - 1); }

  @Test public void lookupShowsWhoIsCalling() throws Exception {
    // The +91 number still matches the customer, because the server compares only the last 10
    // digits of a number.
    endCall(1, "+919876500001", 1, 30);
    List<String> t = texts();
    assertEquals("Sharma Prints", t.get(1));
    // The owed amount comes from the customer's balance. The order count covers only orders whose
    // state is neither Delivered nor Closed.
    assertTrue(t.toString(), t.contains("Customer · owes ₹12,500 · 2 orders in work\nOpen lead · Quote sent"));
    assertTrue(t.toString(), t.contains("Send to team on WhatsApp · Ravi, Meena"));
    // The looked-up name is stored with the call, under the call's id as a string.
    assertEquals("Sharma Prints", CallStore.get(app, "1").getString("name"));
    tap("Personal");
    // The setup is kept for 10 minutes, so the new mode shows only after that.
    server.data.put("team_mode", "phone");
    endCall(2, "9988776655", 1, 30);
    t = texts();
    assertEquals("99887 76655", t.get(1));
    assertTrue(t.toString(), t.contains("New number — not in GarvoTo yet"));
    assertTrue(t.toString(), t.contains("Send to team on WhatsApp · Ravi, Meena"));
    tap("Personal");
    // This number belongs to a staff member, so the lookup answers as staff, and Save stays
    // enabled all the same.
    endCall(3, "9811100002", 1, 5);
    assertTrue(texts().contains("Your team · Meena"));
    assertTrue(find("Save").isEnabled());
  }

  @Test public void topicExtrasGoIntoTheSave() throws Exception {
    endCall(1, "9988776655", 1, 30);
    tap("New enquiry");
    find("Their name").setText("Asha Verma");
    tap("Tomorrow");
    tap("Save");
    // This toast shows because the server answers new_lead true for an enquiry from a number whose
    // kind is new.
    assertEquals("Saved · new lead added", ShadowToast.getTextOfLatestToast());
    JSONObject lead = lastCall().getJSONObject("lead");
    assertEquals("Asha Verma", lead.getString("name"));
    assertTrue(lead.getString("next_at").endsWith(" 11:00"));
    endCall(2, "9876500001", 1, 30);
    tap("Order / job status");
    tap("GT-102 · Shop banner · Printing");
    tap("Save");
    assertEquals(102, lastCall().getInt("order_id"));
    endCall(3, "9876500001", 1, 30);
    // The lookup now carries this number's newest saved call: its topic label and the staff
    // member, Ravi, whose token saved it.
    assertTrue(texts().toString(), texts().get(3).endsWith("\nLast call: Order / job status · Ravi"));
    tap("Complaint");
    tap("GT-101");
    tap("Damaged");
    tap("Save");
    assertEquals("Saved · complaint added", ShadowToast.getTextOfLatestToast());
    assertEquals("damaged", lastCall().getString("cmp_kind"));
    assertEquals(101, lastCall().getInt("order_id"));
    assertEquals(1, server.data.getJSONArray("complaints").length());
  }

  @Test public void saveMovesOnAndARefusedSaveStaysOpen() {
    endCall(1, "9876500002", 1, 30);
    endCall(2, "8800011111", 1, 20);
    tap("Payment");
    tap("Save");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    // After the save the card moves on to the other ended call, whose caller is Anil Kumar, and
    // one call is left pending.
    assertEquals("Anil Kumar", texts().get(1));
    assertEquals(1, CallStore.pending(app));
    // No staff entry has this token, so the server answers 401 with the sign-in message for every
    // request.
    SignIn.signIn(app, server.url(), "wrong-token");
    tap("Rate / quotation");
    tap("Save");
    assertTrue(texts().contains("Please sign in again"));
    assertTrue(find("Save").isEnabled());
    // A refused save changes nothing: the call is still pending, and the server recorded no second
    // call.
    assertEquals(1, CallStore.pending(app));
    assertEquals(1, server.calls.length());
  }

  @Test public void offlineSaveIsSentLaterOnce() throws Exception {
    // Nothing listens on port 1, so both the lookup and the save fail as they would offline.
    SignIn.signIn(app, "http://127.0.0.1:1", "ravi-token");
    endCall(1, "9876500002", 1, 30);
    assertTrue(texts().contains("No internet — you can still tag it, it will be sent later."));
    tap("Payment");
    tap("Save");
    assertEquals("No internet — saved on the phone, it goes by itself later", ShadowToast.getTextOfLatestToast());
    assertNull(card());
    assertEquals(1, CallStore.outbox(app).size());
    SignIn.signIn(app, server.url(), "ravi-token");
    endCall(2, "8800011111", 1, 20);
    endCall(3, "8800011111", 1, 20);
    // Later call ends send the outbox. The server keeps one entry per token and ref, because a
    // repeated ref gets its first answer back unrecorded. So this count, together with the empty
    // outbox, shows the offline save arrived.
    assertEquals(1, server.calls.length());
    assertEquals("payment", lastCall().getString("topic"));
    assertEquals(0, CallStore.outbox(app).size());
  }

  @Test public void teamMessageGoesByServerOrWhatsapp() throws Exception {
    endCall(1, "9876500002", 1, 30);
    tap("Payment");
    tap("Send to team");
    tap("Save");
    assertEquals("Saved · sent to team", ShadowToast.getTextOfLatestToast());
    assertEquals(1, server.sent.length());
    // The save's team answer reads team_mode from the data when the save arrives. So phone mode
    // applies at once here, unlike the cached setup.
    server.data.put("team_mode", "phone");
    endCall(2, "9876500001", 1, 30);
    tap("Payment");
    tap("Send to team");
    tap("Save");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, i.getAction());
    assertEquals("com.whatsapp", i.getPackage());
    assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).startsWith("📞 Sharma Prints (9876500001) · Payment / dues"));
    // With this member off, only one number is left on. Instead of a share to WhatsApp, the app
    // then opens a link addressed to that one member, and the other member's number drops out.
    server.data.getJSONArray("team").getJSONObject(1).put("on", false);
    endCall(3, "8800011111", 1, 20);
    tap("Payment");
    tap("Send to team");
    tap("Save");
    i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertTrue(i.getDataString().startsWith("https://api.whatsapp.com/send?phone=919811100001&text=%F0%9F%93%9E+Anil+Kumar"));
    assertFalse(i.getDataString().contains("9811100002"));
  }
}
