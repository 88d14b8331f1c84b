/*
 * Stand-in for the monitoring server that owns the topic bus. It starts an embedded,
 * non-persistent ActiveMQ 5.x broker on tcp://localhost:61616 (where jndi.properties points),
 * subscribes to topic demoTopic, prints each message text that arrives, and runs until stopped.
 */
package stubs;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class TopicBus {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();

		TopicConnection conn = new ActiveMQConnectionFactory("vm://localhost").createTopicConnection();
		TopicSession sess = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		int[] count = {0};
		sess.createSubscriber(sess.createTopic("demoTopic")).setMessageListener(m -> {
			try {
				System.out.println("Message " + (++count[0]) + ": " + ((TextMessage) m).getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		conn.start();
		System.out.println("Topic bus stand-in listening on tcp://localhost:61616, topic demoTopic");
		broker.waitUntilStopped();
	}
}
