/*
 * Stand-in for a MongoDB server: mongo-java-server with its in-memory backend, for runs of the
 * service on this machine. Usage: java -cp <test class path> MongoStandIn.java PORT [SEED.json]
 * SEED.json is one JSON object whose keys are collection names, each with an array of documents
 * (MongoDB extended JSON, such as {"$oid": "..."}), inserted once the server listens.
 */
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		if (args.length > 1) {
			Document seed = Document.parse(Files.readString(Paths.get(args[1])));
			String database = System.getProperty("mongo.database", "pcbd");
			try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
				MongoDatabase db = client.getDatabase(database);
				for (String collection : seed.keySet()) {
					db.getCollection(collection).insertMany(seed.getList(collection, Document.class));
				}
			}
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
