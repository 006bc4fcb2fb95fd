package com.telbetix.iotspi.kafkaplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.config.SslConfigs;

public class KafkaPlugin extends SPIIoTConnectorAdapter {

	public static final String SERVERS = "SERVERS";
	public static final String GROUP_ID = "GROUP_ID";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String TRUSTSTORE_PATH = "TRUSTSTORE_PATH";
	public static final String TRUSTSTORE_PWD = "TRUSTSTORE_PWD";
	public static final String KEYSTORE_PATH = "KEYSTORE_PATH";
	public static final String KEYSTORE_PWD = "KEYSTORE_PWD";
	public static final String KEY_PWD = "KEY_PWD";
	
	/**
	 * Configurations in IOT Connector read to build the KafkaConsumer
	 * 
	 * 	- SERVERS List of host/port pairs to use for establishing the initial connection to the Kafka cluster,
	 * 		in format host:port[,host:port...]
	 * 	- GROUP_ID Id to identify Kafka consumer group
	 * 	- PROTOCOL Protocol used to communicate with brokers
	 * SSL conf (optional)
	 * 	- TRUSTSTORE_PATH  Location of the truststore
	 * 	- TRUSTSTORE_PWD  Password of the truststore
	 * 	- KEYSTORE_PATH Location of the keystore
	 * 	- KEYSTORE_PWD The password of the keystore
	 * 	- KEY_PWD The password of private key in keystore
	 * The sub configuration provides "Topics", the topics to subscribe in format Topic1,Topic2
	 */
	private HashMap<String , String> subIndexes = null;
	Properties properties = new Properties();
	KafkaConsumer<String, String> consumer = null;
	volatile boolean  isActive = true;
	
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {
		// Not Used by ths PlugIn
		return null;
	}
	
	@Override
	public boolean unplug() {
		isActive = false;
		return true;
	}
	
	@Override
	public boolean ping() {
		return true;
	}

	@Override
	public boolean postInit(SezInterface aSez, IoTConnectorConf aConfiguration) {

		String servers = aConfiguration.getData(SERVERS);
		String groupId = aConfiguration.getData(GROUP_ID);
		String protocol = aConfiguration.getData(PROTOCOL);
		String truststorePath = aConfiguration.getData(TRUSTSTORE_PATH);
		String truststorePwd = aConfiguration.getData(TRUSTSTORE_PWD);
		String keystorePath = aConfiguration.getData(KEYSTORE_PATH);
		String keystorePwd = aConfiguration.getData(KEYSTORE_PWD);
		String keyPwd = aConfiguration.getData(KEY_PWD);
		
		// Properties rejects null values, so SERVERS, GROUP_ID and PROTOCOL must be set or this
		// throws.
		properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
		properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
		properties.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, protocol);
		properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
		properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");

		// limit the amount of records to poll at one time
		properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 100);
		
		// Set truststore parameters if exist
		if (truststorePath != null && !truststorePath.isEmpty()) {
			properties.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, truststorePath);
			// The password is put only together with a non-empty path, and a null password here
			// also throws.
			properties.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, truststorePwd);
		}
		
		// Set keystore parameters if exist
		if (keystorePath != null && !keystorePath.isEmpty()) {
			properties.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, keystorePath);
			properties.put(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, keystorePwd);
		}
		
		// Set key password if exist
		if (keyPwd != null && !keyPwd.isEmpty()) {
			properties.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, keyPwd);
		}

		subIndexes = new HashMap<>();

		getSubList().addAll(aConfiguration.getSubList());

		ArrayList<SubInterface> vSubList = aConfiguration.getSubList();

		for (SubInterface vSub : vSubList) {
			SubConfInterface vSubConf = vSub.getConf();
			ArrayList<Hashtable<String, String>> subConfTable = vSubConf.getConfTable();

			for (Hashtable<String, String> ele : subConfTable) {
				String name = ele.get("Name");
				String ind = ele.get("Ind");
				// If several sub configurations share a name, the last one read wins.
				subIndexes.put(name, ind);
				log(1, ele.toString());
			}
		}
		
		// The sub configuration must contain an entry named "Topics", otherwise get returns null
		// and split throws. Names are split on commas with no trimming, so "A,B" gives [A, B] but
		// "A, B" gives [A, " B"].
		ArrayList<String> topicsArray = new ArrayList<String>(Arrays.asList(subIndexes.get("Topics").split(",")));
		
		// process messages that were not successfully send to Telbetix
		consumePendingMessages();
	
		startConsumer(topicsArray);
		
		return true;
	}

	@Override	
	public void manageRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		
	}

	public SPIIoTNotice buildNotice(String subId, String error) {

		SPIIoTNotice notField = new SPIIoTNotice(subId, "ERROR", "90");

		notField.setData("Error", error);

		return notField;
	}

	/**
	 * Reads Kafka Record and creates an Event to TELBETIX IotSpi
	 */
	public void startConsumer(ArrayList<String> topicsArray) {

		new Thread(()-> {
			
			ArrayList<SubInterface> subList = getSubList();
			String vSubId = null;
			if( subList != null && subList.size() > 0 ) {
				vSubId = subList.get(0).getId();
			}
			
			try {
				// wait for webapp to start
				Thread.sleep(30 * 1000);
				System.out.println("Waiting web container to start");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
			 	while(true) {

					consumer = new KafkaConsumer<String, String>(properties);
					consumer.subscribe(topicsArray);

					// Clearing isActive through unplug ends this loop after the current poll,
					// which can take up to the 5 second timeout, and the consumer is then closed.
					while (isActive) {


						// Set the poll timeout
						Duration timeout = Duration.ofMillis(5000);
						ConsumerRecords<String, String> records = consumer.poll(timeout);
						if (records.isEmpty()) {
							// print warning when polling timed out
							System.out.println(Calendar.getInstance().getTime().toString() + " - Poll timeout reached, no records found!");
						} else {
							for (ConsumerRecord<String, String> record : records) {
								
								// write the incoming message to a local file
								String filePath = writeMessageToFile(record.value());
								
								SPIIoTEvent vEvent = new SPIIoTEvent(vSubId);
								vEvent.setData("Message", record.value());
								fireEventToTelbetix(vEvent);
								System.out.println( "Record read in KafkaConsumerApp : " + record.toString());
								
								deleteFile(filePath);
							}
						}
					}
					
					consumer.close();
					// The outer loop therefore runs only once; a restart goes through the catch
					// block instead.
					break;
					

				}

			} catch (Exception e) {

				String messageToIgnore = "This web container has not yet been started";

				// An exception whose message equals this text, ignoring case, raises no notice but
				// is still logged and still triggers the restart.
				if (!(messageToIgnore.equalsIgnoreCase(e.getMessage()))) {
					SPIIoTNotice notice = buildNotice(vSubId, e.getMessage());

					fireNoticeToTelbetix(notice);
				}
				e.printStackTrace();
				log(1, e.getMessage());
				
				if (consumer != null) {
					consumer.close();
				}
				
				// wait 1 minute before trying to restart the consumer
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				log(1, "Try to restart Consumer");
				// Each restart runs on a new thread and this thread then ends, so at most one
				// consumer loop is active after a failure, always with a fresh KafkaConsumer built
				// from the same properties.
				startConsumer(topicsArray);
				
			}

		}).start();

	}
	
	/**
	 * Create a file inside the waiting folder of the input channel
	 * associated to this plugin
	 * 
	 * @return the path of the created file
	 */
	public String writeMessageToFile(String message) {
		
		// Requires at least one sub; the events for every topic go to the first sub only.
		String subId = getSubList().get(0).getId();
		
		// This folder must stay identical to the one in consumePendingMessages, or pending files
		// will never be resent.
		String folder = System.getProperty("user.home")
				+ File.separator
				+ "etc"
				+ File.separator
				+ "gtw-workingdir"
				+ File.separator
				+ "kafka"
				+ File.separator
				+ subId;
		
		String fileName = UUID.randomUUID().toString();
		
		File dir = new File(folder);
		if(!dir.isDirectory()){
	        dir.mkdirs();
	    }

		String filePath = folder + File.separator + fileName;
		PrintWriter writer;
		try {
			writer = new PrintWriter(filePath, "UTF-8");
			writer.print(message);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		// The path is returned even when writing failed, in which case deleteFile later only
		// prints that the file was not found.
		return filePath;
	}
	
	/**
	 * Delete a file from file system
	 */
	public void deleteFile(String filePath) {
		File file = new File(filePath);
		if(file.exists()) { 
		    file.delete();
		} else {
			System.out.println("File not found: " + filePath);
		}
	}
	
	/**
	 * This method allows to send to Telbetix messages that were not
	 * successfully sent before
	 * 
	 */
	public void consumePendingMessages() {
		
		String subId = getSubList().get(0).getId();
		
		String folder = System.getProperty("user.home")
				+ File.separator
				+ "etc"
				+ File.separator
				+ "gtw-workingdir"
				+ File.separator
				+ "kafka"
				+ File.separator
				+ subId;
		
		File f = new File(folder);
		String[] filePaths = f.list();
		// the folder does not exist yet
		if (filePaths == null) {
			return;
		}
		
		for (String fileName : filePaths) {
			String pathname = folder + File.separator + fileName;
		    try {
		    			    	
				// writeMessageToFile writes UTF-8, so the file is read back as UTF-8
				String message = new String(Files.readAllBytes(Paths.get(pathname)), StandardCharsets.UTF_8);
				
				SPIIoTEvent vEvent = new SPIIoTEvent(subId);
				vEvent.setData("Message", message);
				fireEventToTelbetix(vEvent);
				
				// A file is deleted only after its event was fired; files that fail to read are
				// kept for the next start.
				deleteFile(pathname);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
			
		IoTConnectorConf conf = new IoTConnectorConf();
		conf.addData(SERVERS, "172.16.3.177:9092");
		conf.addData(GROUP_ID, "DEMOGROUP");
		conf.addData(PROTOCOL, "PLAINTEXT");
				
		KafkaPlugin kp = new KafkaPlugin();
		
		kp.postInit(null, conf);
		
		kp.unplug();
	
		System.out.println("Execution ended");
		
	}


}
