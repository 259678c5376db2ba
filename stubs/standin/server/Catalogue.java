/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * The gift and effect catalogues shipped in stubs/standin (gifts.csv, effects.csv). Their images,
 * in stubs/standin/files, are put into the file API's store at start under catalogue/<file>, so
 * the URLs in the catalogue are served like uploaded files.
 */
final class Catalogue {
    private static final String KEY_PREFIX = "catalogue/";

    final List<AllProtosList.GiftDto> gifts = new ArrayList<>();
    final List<AllProtosRefList.EffectDto> effects = new ArrayList<>();

    /** dir: stubs/standin; port: the port the file API is reached on, for the URLs. */
    Catalogue(File dir, int port, State state) throws IOException {
        String base = "https://prod-host.example:" + port + "/api/files/" + KEY_PREFIX;
        File files = new File(dir, "files");
        for (File image : files.listFiles()) {
            state.files.put(KEY_PREFIX + image.getName(), new State.StoredFile(Files.readAllBytes(image.toPath()), "image/png", ""));
        }
        for (String[] row : rows(new File(dir, "gifts.csv"))) {
            gifts.add(AllProtosList.GiftDto.newBuilder()
                    .setGiftId(row[0])
                    .setUrl(base + row[1])
                    .setThumbUrl(base + row[2])
                    .build());
        }
        for (String[] row : rows(new File(dir, "effects.csv"))) {
            effects.add(AllProtosRefList.EffectDto.newBuilder()
                    .setEffectId(row[0])
                    .setThumbUrl(base + row[1])
                    .setPreviewUrl(base + row[2])
                    .addEffectResources(AllProtosRefList.EffectResourceDto.newBuilder().setUrl(base + row[3]))
                    .build());
        }
    }

    boolean hasGift(String giftId) {
        for (AllProtosList.GiftDto gift : gifts) {
            if (gift.getGiftId().equalsIgnoreCase(giftId)) {
                return true;
            }
        }
        return false;
    }

    private static List<String[]> rows(File csv) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split(","));
            }
        }
        return rows;
    }
}
