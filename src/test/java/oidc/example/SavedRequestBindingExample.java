/*
 * Example caller of SavedRequestBinding. The in-memory mongo-java-server, started on a free loopback
 * port, stands in for MongoDB. Standard input, one item a line: the original request URL; the
 * original form parameters and then the incoming parameters, each as name=value&name=value; and
 * optionally the ignored parameter names, separated by spaces. It saves the request, prints its
 * stored form parameters as read back, then prints match or the reason it is refused.
 */
package oidc.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import oidc.exceptions.UnauthorizedException;
import oidc.model.AuthenticationRequest;
import oidc.repository.AuthenticationRequestRepository;
import oidc.secure.SavedRequestBinding;

import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.support.MongoRepositoryFactory;

public class SavedRequestBindingExample {

    public static void main(String[] args) {
        var lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        var server = new MongoServer(new MemoryBackend());
        try (var client = MongoClients.create(server.bindAndGetConnectionString())) {
            var repository = new MongoRepositoryFactory(new MongoTemplate(client, "oidc"))
                    .getRepository(AuthenticationRequestRepository.class);
            var form = new LinkedHashMap<String, String[]>();
            parse(line(lines, 1)).forEach((name, value) -> form.put(name, new String[]{value}));
            var incoming = parse(line(lines, 2));
            var id = UUID.randomUUID().toString();
            repository.save(new AuthenticationRequest(id, new Date(System.currentTimeMillis() + 10 * 60 * 1000),
                    incoming.get("client_id"), line(lines, 0), SavedRequestBinding.encodeParameters(form)));
            System.out.println(repository.findById(id).orElseThrow().getOriginalRequestParameters());
            var ignored = Arrays.stream(line(lines, 3).trim().split("\\s+"))
                    .filter(name -> !name.isEmpty()).collect(Collectors.toSet());
            try {
                SavedRequestBinding.assertMatchesSavedRequest(repository, id, incoming, ignored);
                System.out.println("match");
            } catch (UnauthorizedException e) {
                System.out.println("refused: " + e.getMessage());
            }
        } finally {
            server.shutdownNow();
        }
    }

    private static String line(List<String> lines, int index) {
        return index < lines.size() ? lines.get(index) : "";
    }

    // Splits at & and at the first =, taking names and values literally.
    private static Map<String, String> parse(String line) {
        var result = new LinkedHashMap<String, String>();
        for (var pair : line.split("&")) {
            if (!pair.isEmpty()) {
                var idx = pair.indexOf('=');
                result.put(idx < 0 ? pair : pair.substring(0, idx), idx < 0 ? "" : pair.substring(idx + 1));
            }
        }
        return result;
    }
}
