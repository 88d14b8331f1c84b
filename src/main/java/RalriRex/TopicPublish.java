/*
 * Generates simulated process-activity events as XML text and publishes each one as a JMS text
 * message to a topic found through JNDI. main reads up to four command-line values, then loops
 * over iterations, event steps 0 to 7 and instances, calling getBPELEvent to build the payload for
 * an instance's current step and putJMSData to publish it. Each publish opens and closes its own
 * connection and sleeps afterward. With the random option, the first maxInstance instances run
 * maxEvents steps behind, and a second loop finishes their remaining events. The static
 * debugLevel, read by every method that prints, decides how much console output appears.
 */
package RalriRex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

public class TopicPublish {
	/**
	 * Console verbosity threshold: at 2 or more a failed publish prints a line, at 3 its stack
	 * trace, at 4 the loop totals, at 5 each event's XML. The default of 3 shows stack traces but
	 * not event XML.
	 */
	static int debugLevel = 3;

	public TopicPublish() {
		super();
	}
	
	/**
	 * Builds one event as XML text. event selects the updater name (0 to 7; any other value gives
	 * errorCondition), instanceId goes into both the header and the order ID, and calendar
	 * supplies the timestamp. Only event 7 gets random supplier and order values; every other
	 * event keeps prices of 0 and "Unknown" names.
	 */
	public static String getBPELEvent(int event, int instanceId, Calendar calendar){
		String processName = "SimulationData";
		String eventName = "UnknownOperation";
		Random random = new Random();
		
		// Create the time for expected timestamp format 
		// like - 2005-11-29T08:00:57.453-08:00
		Date dt = calendar.getTime();
		SimpleDateFormat formatter;
		String timestamp;
		// The fields are written in the -04:00 zone that the text names.
		TimeZone zone = TimeZone.getTimeZone("GMT-04:00");
		
		// Date and time are formatted separately and joined with "T" and the literal offset text,
		// so both formatters must share the same zone for the digits to match that offset.
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(zone);
			timestamp = formatter.format(dt) ;
		formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		formatter.setTimeZone(zone);
			timestamp = timestamp+"T"+formatter.format(dt) +"-04:00";

		
			
		
		switch (event) { 
		case 0: eventName = "receiveInput"; break;
		case 1: eventName = "invoke_SM"; break;
		case 2: eventName = "invoke_RD"; break;
		case 3: eventName = "receive_SM"; break;
		case 4: eventName = "receive_RD"; break;
		case 5: eventName = "invokePOAService"; break;
		case 6: eventName = "receivePOAService"; break;
		case 7: eventName = "callbackClient"; break;
		default: eventName = "errorCondition"; break;
		} 

		int supplierPrice=0 ;
		int orderPrice=0 ;
		String supplierName = "Unknown";
		String orderStatus = "Unknown";

		
		if (event==7)
		{
			
			// random values for the supplier responses
			if (random.nextInt(10) < random.nextInt(20))
			{
				// The first branch is taken when nextInt(10) < nextInt(20), which holds in 145 of
				// 200 equally likely pairs (about 72%). It yields supplier prices of 2900 to 4999
				// and order prices of 3000 to 5999; the other branch yields 2200 to 3299 and 3300
				// to 5299.
				supplierPrice = 2900+random.nextInt(2100);
				orderPrice = 3000+random.nextInt(3000);
			
			}else
			{
				supplierPrice = 2200+random.nextInt(1100);
				orderPrice = 3300+random.nextInt(2000);
			}

			if (random.nextInt(10) < random.nextInt(20))
			{
				supplierName = "SelectManufacturing";
			} else
			{
				supplierName = "RapidDistributors";
			}
			
			// orderstatus and rejection rates
			if (random.nextInt(15) > random.nextInt(10))
			{
				// nextInt(15) > nextInt(10) holds in 95 of 150 pairs, so roughly 63% of callback
				// events are Accepted.
				orderStatus = "Accepted";
			}else
			{
				orderStatus = "Rejected";
			}
		}
		
		
		
		
			
		
		// Only instanceId, timestamp, the supplier and order values and eventName vary; the rest
		// of the document is fixed text.
		String simulatedEvent = "<actionData xmlns=\"http://xmlns.oracle.com/bpel/sensor\"> " +
	"<header>  <sensor sensorName=\"InstanceSimulation\"  classname=\"oracle.tip.pc.services.reports.dca.agents.BpelActivitySensorAgent\"  kind=\"activity\" target=\"JavaSimulationClient\">  <activityConfig evalTime=\"completion\">  <variable outputDataType=\"PurchaseOrder\"  outputNamespace=\"http://www.globalcompany.com/ns/sales\"  target=\"$inputVariable/payload\"/></activityConfig></sensor> <instanceId>"+
	instanceId+"</instanceId><midTierInstance>SIMULATED_SERVER:9700</midTierInstance>"+
	"<processName>SimulationData</processName><processRevision>1.0</processRevision><domain>default</domain><timestamp>"+
	timestamp+"</timestamp></header><payload><activityData><activityType>simulatedType</activityType><evalPoint>completion</evalPoint>"+
	"</activityData><variableData><dataType>2005</dataType><data><PurchaseOrder xmlns=\"http://www.globalcompany.com/ns/sales\"> <CustID>Doctors"+
	" Practice</CustID><ID>"+instanceId+"</ID><ShipTo> <Name> <First>Jordan</First> <Last>Blake</Last> </Name> <Address> " +
	" <Street>234, 8th Street</Street> <City>GantsHill</City> <State>Ilford</State> <Zip>UK-20938</Zip> <Country>England</Country> "+
	"</Address> </ShipTo> <BillTo>  <Name> <First>FirstName</First><Last>LastName</Last> </Name>"+
	"<Address> <Street>#36, Garanders Street</Street><City>Windsmere</City><State>Lake District</State><Zip>UK-35482</Zip> <Country>Scotland</Country> "+
	"</Address></BillTo>"+
	"<UserContact> <PhoneNumber>unknown </PhoneNumber><EmailAddress>noemail@given.example </EmailAddress> </UserContact> " +
	"<OrderItems><Item> <ProductName>Glocose Kits</ProductName> <itemType>IV49GL3</itemType> <partnum>IV49GL3</partnum> <price>100.00</price>"+
	"<Quantity>10</Quantity> </Item> <Item> <ProductName>Tubular knife</ProductName> <itemType>20380P</itemType> <partnum>20380P</partnum> <price>500.00</price> <Quantity>6</Quantity> </Item>"+
	"<Item> <ProductName>Strap Fasteners</ProductName><itemType>G02334P</itemType> <partnum>G02334P</partnum> <price>200.00</price> <Quantity>3</Quantity> </Item> </OrderItems> "+
	" <SupplierInfo> <SupplierPrice>"+supplierPrice+"</SupplierPrice> <SupplierName>"+supplierName+"</SupplierName> </SupplierInfo>"+
	"<OrderInfo> <OrderDate>2006-01-01</OrderDate> <OrderPrice>"+orderPrice+"</OrderPrice> <OrderStatus>"+orderStatus+"</OrderStatus> " +
	"<OrderComments>Not needed in this simulation</OrderComments> "+		
	"</OrderInfo>"+
	"</PurchaseOrder></data><queryName/><target>$inputVariable/payload</target> <updaterName>"+eventName+"</updaterName>  <updaterType>invoke</updaterType> </variableData> "+
	"</payload>  </actionData>  ";
		
        // Display the simulated event string on debug.
        if (debugLevel >= 5)
			System.out.println("\nEvent = " + simulatedEvent);

		return simulatedEvent;
	}

	/**
	 * Looks up the connection factory and topic by JNDI name, then starts a connection, opens a
	 * non-transacted auto-acknowledge session and publishes jmsData as one text message. Returns 0
	 * on success and 1 if any step, the sleep included, throws. An exception thrown while closing
	 * is not caught and leaves the method.
	 */
	public static int putJMSData(String jmsConnName, String jmsTopicName, String jmsData, long sleepDelay) throws Exception {
		// create an InitialContext for finding the JMS topic
		Context ctx = new InitialContext();
	
		// Declared before the try so both close paths can tell which objects were created; null
		// means that step was never reached.
		TopicPublisher statusTopicPubr = null;

		TopicConnection statusTopicConn = null;
		TopicSession statusTopicSess = null;

	
		try {
			// look up the TopicConnectionFactory
			TopicConnectionFactory statusTopicCF =
				(TopicConnectionFactory) ctx.lookup(jmsConnName);


			Topic statusTopic =
				(Topic) ctx.lookup(jmsTopicName);


			// create a topic connection
			statusTopicConn = statusTopicCF.createTopicConnection();


			// start the connection
			statusTopicConn.start();

			// create a nontransactional session with auto-acknowledgement
			statusTopicSess =
				statusTopicConn.createTopicSession(
					false,
					javax.jms.Session.AUTO_ACKNOWLEDGE);


			// create a publisher for the Topic
			statusTopicPubr = statusTopicSess.createPublisher(statusTopic);


			// create a TextMessage and publish it to the topic
			statusTopicPubr.publish(statusTopicSess.createTextMessage(jmsData));
			
			// The sleep runs while the connection is still open, so the gap between messages
			// includes it. An interrupt lands in the catch and returns 1.
			Thread.sleep(sleepDelay);
			
		} catch (Exception e) {
			// close the JMS resources; the connection and the naming context close even if an
			// earlier close throws
			try {
				if (statusTopicPubr != null)
					statusTopicPubr.close();
				if (statusTopicSess != null)
					statusTopicSess.close();
			} finally {
				if (statusTopicConn != null)
					statusTopicConn.close();
				ctx.close();
			}
			
			if (debugLevel >= 2)
				System.out.println("\nException.");
			if (debugLevel >= 3)
				e.printStackTrace();
			
			return 1;
		}

		// close the JMS resources; the connection and the naming context close even if an
		// earlier close throws
		try {
			if (statusTopicPubr != null)
				statusTopicPubr.close();
			if (statusTopicSess != null)
				statusTopicSess.close();
		} finally {
			if (statusTopicConn != null)
				statusTopicConn.close();
			ctx.close();
		}

		return 0;
	}

	static void comments() {
		//@todo
		// Add validation for command line inputs

	}

	/**
	 * Prints the argument help. main calls it before parsing and again after a finite run.
	 */
	static void Usages() {
		System.out.println("Needs JVM & OracleBAM installed on the machine.........");
		System.out.println("Needs correct configuration of jms topic bus on jndi.properties.");

		System.out.println("Usage: command line arguments accepted...");
		System.out.println("...... 1st parameter [1/0] = generate random events - default = 0");
		System.out.println("...... 2nd parameter [-1= random] = number of instances - default = 1");
		System.out.println("...... 3rd parameter [-1= endless] = number of iteration , default = 1");
		System.out.println("...... 4th parameter [xxxx] = delay between events in millisec, default = 1000");

	}

	/**
	 * Parses the arguments, clamps them, prints the chosen settings and then plays the event
	 * schedule. Every publish passes instanceSleepDelay as the pause after the message.
	 */
	public static void main(String[] args) throws Exception {
		String jmsConnName = "jms/TopicConnectionFactory";
		String jmsTopicName = "jms/demoTopic";
		int max = 999999;
		Calendar cal = Calendar.getInstance();
		Random rand = new Random();
		int instanceIntId = rand.nextInt(max);
		int i, j, k;
		int maxInstance = 0;
		int maxEvents = 0;
		int instanceSleepDelay = 1000;
		long defElapsedTimeDelay = 1000;
		int maxSimulations = 1;
		int maxInstances = 1;
		boolean runEndless = false;
		int totalEvents = 8;
		int bRandomGen = 0;
		int status;

		Usages();
		
		try{
			// Arguments are read from last to first. If one fails to parse, the arguments after it
			// in the list are already applied and the rest keep their defaults.
			if (args.length >= 4) {
				instanceSleepDelay = Integer.parseInt(args[3]);
			}
			if (args.length >= 3) {
				maxSimulations = Integer.parseInt(args[2]);
			}
			if (args.length >= 2) {
				maxInstances = Integer.parseInt(args[1]);
			}
			if (args.length >= 1) {
				bRandomGen = Integer.parseInt(args[0]);
			}
		} catch (Exception e) {
			System.out.println("Exception parsing command line inputs, using defaults");
			System.out.println("No of command line inputs = "+args.length+"\n"+args.toString());
			e.printStackTrace();
			System.out.println("............");
		}

		// A negative value would make Thread.sleep throw and every publish return 1, so it is
		// clamped to 0.
		if (instanceSleepDelay <= 0) {
			instanceSleepDelay = 0;
		}
		
		// A non-positive count means endless: each pass of the do-while runs 10 iterations, and
		// runEndless repeats passes without end.
		if (maxSimulations <= 0) {
			maxSimulations = 10;
			runEndless = true;
		}
		
		// A non-positive instance count draws 0 to 21. A draw of 0 makes the inner loops publish
		// nothing.
		if (maxInstances <= 0) {
			maxInstances = rand.nextInt(22);
		}

		// A positive first argument turns on the lag.
		// maxInstance is 0..maxInstances-1 and maxEvents is 0..6.
		if (bRandomGen > 0 && maxInstances >=2 ) {
			// For example, maxInstances 5 gives maxInstance 0 to 4. A result of 0 delays no
			// instance, even when maxEvents is above 0.
			maxInstance = rand.nextInt(maxInstances);
			maxEvents = rand.nextInt(7);
		}

		System.out.println("Using following parameters to run...");
		System.out.println("No of iterations = "+maxSimulations+"\nNo of instances "+maxInstances);
		System.out.println("Delay between events (millisec)= "+instanceSleepDelay+"\nRandom Generation [Yes=1/No=0]  "+bRandomGen);
		System.out.println("Random instance = "+maxInstance+"\nRandom events =  "+maxEvents);
		System.out.println("............");
		
		if (debugLevel >= 4) {
			System.out.println(" Total - iteration "+maxSimulations+" instances "+maxInstances+" events "+totalEvents);
			System.out.println(" Random- instances "+maxInstance+" Random events "+maxEvents);
		}

		//i=event#
		//j=instance count#
		//k=simulation iteration counter#

		do
		{
			// The arrays are rebuilt on each pass; within a pass, an instance's ID is redrawn when
			// its counter reaches 0 in each iteration.
			int[] instanceEventCounter = new int[maxInstances];
			int[] instanceEventId = new int[maxInstances];
			for (k = 0; k < maxSimulations; k++) {
				int elapsedTimeDelay;
				// A lagged instance (j < maxInstance) uses counter i - maxEvents, and negative
				// counters are skipped. With maxEvents 3, it publishes events 0 to 4 at steps 3 to
				// 7, while the others publish 0 to 7. Instances publish in index order within each
				// step.
				for (i = 0; i < totalEvents; i++) {
					for (j = 0; j < maxInstances; j++) {
						//@todo check for events alredy performed

						if (j < maxInstance) {
							instanceEventCounter[j] = i - maxEvents;
						} else {
							instanceEventCounter[j] = i;
						}
						// Counter 0 is an instance's first event in this iteration, so a fresh
						// instance ID is drawn there and reused for its later events.
						if (instanceEventCounter[j] == 0) {
							instanceEventId[j] = rand.nextInt(max);
						}

						if (instanceEventCounter[j] >= 0) {
							elapsedTimeDelay = (instanceSleepDelay / 2 > 0 ? rand.nextInt(instanceSleepDelay / 2) : 0) + instanceSleepDelay / 2;
							// The status is only printed; a failed publish does not stop the
							// loops.
							status = putJMSData(jmsConnName, jmsTopicName, getBPELEvent(instanceEventCounter[j],instanceEventId[j],Calendar.getInstance()), instanceSleepDelay);
							System.out.println("\nTime = "+Calendar.getInstance().getTime()+"\n iter# "+k+" inst# "+j+ " event# "+instanceEventCounter[j]+" inst_Id "+instanceEventId[j]+" Status = "+status );

						}

					}

				}

				if (debugLevel >= 4) {
					System.out.println("\nComplete other events...");
				}

				// Complete the events from the last instances that were not played
				for (i = totalEvents - maxEvents; i < totalEvents; i++) {
					for (j = 0; j < maxInstance; j++) {
						instanceEventCounter[j] = i;

						if (instanceEventCounter[j] >= 0) {
							elapsedTimeDelay = (instanceSleepDelay / 2 > 0 ? rand.nextInt(instanceSleepDelay / 2) : 0) + instanceSleepDelay / 2;
							status = putJMSData(jmsConnName, jmsTopicName, getBPELEvent(instanceEventCounter[j],instanceEventId[j],Calendar.getInstance()), instanceSleepDelay);
							System.out.println("\nTime = "+Calendar.getInstance().getTime()+"\n iter# "+k+" inst# "+j+ " event# "+instanceEventCounter[j]+" inst_Id "+instanceEventId[j]+" Status = "+status );

						}

					}

				}

			}
		}while (runEndless);

		// Reached only when runEndless is false.
		Usages();
	}

	

}
