/*
 * Tests TopicPublish against an embedded, non-persistent ActiveMQ broker that the test class
 * starts once and shares across all tests. A single topic subscriber pushes every published text
 * into a shared queue, and receive() drains a fixed number of texts from it. tag() pulls element
 * values out of those texts so the tests can check step order per instance, event fields and
 * putJMSData's return codes. System.out is captured around TopicPublish.main so its printed status
 * lines can be checked too.
 */
package RalriRex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test runs against an embedded broker on the URL that jndi.properties names. */
public class TopicPublishTest {
	/**
	 * Eight step names in publish order; the index matches getBPELEvent's first argument, since 0
	 * gives receiveInput and 7 gives callbackClient.
	 */
	static final List<String> STEPS = List.of("receiveInput", "invoke_SM", "invoke_RD", "receive_SM",
			"receive_RD", "invokePOAService", "receivePOAService", "callbackClient");
	static BrokerService broker;
	static TopicConnection conn;
	/**
	 * Filled on the JMS listener thread and drained by receive(); the blocking queue lets the test
	 * thread wait for arrivals.
	 */
	static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		// The vm transport connects in-process to the broker just started, so no TCP round trip is
		// needed for the subscriber.
		conn = new ActiveMQConnectionFactory("vm://localhost").createTopicConnection();
		TopicSession sess = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// The subscription is made before any test publishes; a plain topic subscriber gets
		// nothing sent before it exists.
		sess.createSubscriber(sess.createTopic("demoTopic")).setMessageListener(m -> {
			try {
				received.add(((TextMessage) m).getText());
			} catch (Exception e) {
				// The listener cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		conn.start();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		conn.close();
		broker.stop();
	}

	@BeforeEach
	void clear() {
		// Drops leftovers so one test's messages are not counted by the next.
		received.clear();
	}

	static List<String> receive(int count) throws InterruptedException {
		List<String> texts = new ArrayList<>();
		for (int n = 0; n < count; n++) {
			String text = received.poll(10, TimeUnit.SECONDS);
			assertNotNull(text, "message " + n + " of " + count);
			texts.add(text);
		}
		// After the expected count, a further 300 ms wait must time out, so any extra message
		// fails the test.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS), "more than " + count + " messages");
		return texts;
	}

	static String tag(String xml, String name) {
		// Skips the opening tag, which is name.length() + 2 characters; for "ID", "<ID>" is 4
		// characters.
		int start = xml.indexOf("<" + name + ">") + name.length() + 2;
		return xml.substring(start, xml.indexOf("</" + name + ">", start));
	}

	static String runMain(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			TopicPublish.main(args);
		} finally {
			// Restored in finally so a throwing main does not leave System.out captured for later
			// tests.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void mainPlaysEveryStepOfEachInstanceInOrder() throws Exception {
		String out = runMain("1", "2", "1", "0");
		// Counts status lines: 2 instances × 8 steps = 16.
		assertEquals(16, out.split("Status = 0").length - 1);
		Map<String, List<String>> steps = new LinkedHashMap<>();
		for (String xml : receive(16))
			steps.computeIfAbsent(tag(xml, "instanceId"), id -> new ArrayList<>()).add(tag(xml, "updaterName"));
		assertEquals(2, steps.size());
		steps.values().forEach(names -> assertEquals(STEPS, names));
	}

	@Test
	void mainWithoutRandomPlaysInstancesInLockstep() throws Exception {
		assertTrue(runMain("0", "3", "1", "0").contains("Random instance = 0\n"));
		List<String> texts = receive(24);
		for (int n = 0; n < texts.size(); n++)
			assertEquals(STEPS.get(n / 3), tag(texts.get(n), "updaterName"), "message " + n);
	}

	@Test
	void mainWithNonNumericArgumentUsesDefaults() throws Exception {
		assertTrue(runMain("x", "1", "1", "0").contains("Exception parsing command line inputs, using defaults"));
		assertEquals(8, receive(8).size());
	}

	@Test
	void getBPELEventFillsStepTimeAndSupplierValues() {
		// 07:04:05.678 UTC is 03:04:05.678 at -04:00.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(2006, Calendar.JANUARY, 2, 7, 4, 5);
		cal.set(Calendar.MILLISECOND, 678);
		String first = TopicPublish.getBPELEvent(0, 4321, cal);
		assertEquals("receiveInput", tag(first, "updaterName"));
		assertEquals("4321", tag(first, "instanceId"));
		assertEquals("4321", tag(first, "ID"));
		assertEquals("2006-01-02T03:04:05.678-04:00", tag(first, "timestamp"));
		assertEquals("0", tag(first, "SupplierPrice"));
		assertEquals("Unknown", tag(first, "SupplierName"));

		String last = TopicPublish.getBPELEvent(7, 1, cal);
		assertEquals("callbackClient", tag(last, "updaterName"));
		assertTrue(List.of("SelectManufacturing", "RapidDistributors").contains(tag(last, "SupplierName")));
		int supplierPrice = Integer.parseInt(tag(last, "SupplierPrice"));
		int orderPrice = Integer.parseInt(tag(last, "OrderPrice"));
		assertTrue(supplierPrice >= 2200 && supplierPrice < 5000, "supplier price " + supplierPrice);
		assertTrue(orderPrice >= 3000 && orderPrice < 6000, "order price " + orderPrice);

		// Index 8 lies past the eight steps and yields errorCondition.
		assertEquals("errorCondition", tag(TopicPublish.getBPELEvent(8, 1, cal), "updaterName"));
	}

	@Test
	void putJMSDataPublishesTextOrReturnsOne() throws Exception {
		assertEquals(0, TopicPublish.putJMSData("jms/TopicConnectionFactory", "jms/demoTopic", "hello", 0));
		assertEquals(List.of("hello"), receive(1));
		// An unknown topic name and a fourth argument of -1 both give 1 instead of 0.
		assertEquals(1, TopicPublish.putJMSData("jms/TopicConnectionFactory", "jms/noSuchTopic", "lost", 0));
		assertEquals(1, TopicPublish.putJMSData("jms/TopicConnectionFactory", "jms/demoTopic", "late", -1));
	}
}
