// Stubs launcher: starts the served embedded servers that the example's backends need, on
// 127.0.0.1, and keeps them up until the process is stopped. Each backend adds its server here.
// Run: mvn -q -f stubs/launcher/pom.xml compile exec:exec
package stubs.launcher;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StubsLauncher {

    public static void main(String[] args) throws Exception {
        // MongoDB: wire protocol, data in memory (gone when the launcher stops)
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 27017);
        System.out.println("stubs launcher: MongoDB on 127.0.0.1:27017");

        // HBase: mini cluster, ZooKeeper on 127.0.0.1:2181, the example's table (HbaseStub)
        HbaseStub.start(2181, "example_profile", "d");

        // Kafka: embedded broker on 127.0.0.1:9092, the example's topic (KafkaStub)
        KafkaStub.start();

        System.out.println("stubs launcher: servers started");
        Thread.currentThread().join();
    }
}
