package example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The example: plays the host's part for the mod on the stand-in server. It keeps the game folder
 * (config/ included) in the folder named by the first argument, loads the main entrypoints from
 * fabric.mod.json, starts the server and reads lines from standard input until "stop":
 * join &lt;name&gt; [operator level], catch &lt;species&gt; [level] [flags], grant &lt;node&gt;,
 * /&lt;command&gt;, console &lt;command&gt;, tab &lt;command&gt;, click &lt;slot&gt;, tick &lt;n&gt;.
 */
public final class ExampleServer {
    private static final Set<String> FLAGS = Set.of("pc", "shiny", "legendary", "mythical", "ultra_beast", "paradox", "favourite", "item");

    private final MinecraftServer server = new MinecraftServer();
    private final Consumer<String> out;
    private class_3222 player;

    public ExampleServer(Path gameDir, Consumer<String> out) {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        server.setOutput(line -> out.accept(line.replaceAll("§.", "")));
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ExampleServer example = new ExampleServer(Path.of(args.length > 0 ? args[0] : ""), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            example.handle(line.trim());
        }
        example.server.stop();
        System.exit(0);
    }

    public MinecraftServer server() {
        return server;
    }

    public class_3222 player() {
        return player;
    }

    /** Runs one input line. */
    public void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        List<String> words = Arrays.asList(line.split("\\s+"));
        String word = words.get(0);
        try {
            if (word.equals("join") && words.size() >= 2) {
                player = server.join(words.get(1), words.size() > 2 ? Integer.parseInt(words.get(2)) : 0);
            } else if (word.equals("console") && words.size() >= 2) {
                server.method_3734().executeWithPrefix(server.method_3739(), line.substring("console".length()).trim());
            } else if (word.equals("tick") && words.size() == 2) {
                for (int i = Integer.parseInt(words.get(1)); i > 0; i--) {
                    server.tick();
                }
            } else if (player == null && (word.startsWith("/") || word.equals("catch") || word.equals("grant") || word.equals("click") || word.equals("tab"))) {
                out.accept("refused: no player has joined yet");
            } else if (word.startsWith("/")) {
                server.method_3734().executeWithPrefix(player.commandSource(), line);
            } else if (word.equals("catch") && words.size() >= 2) {
                catchPokemon(words);
            } else if (word.equals("grant") && words.size() == 2) {
                Permissions.grant(player, words.get(1));
            } else if (word.equals("tab") && words.size() >= 2) {
                String typed = line.substring("tab".length()).trim().replaceFirst("^/", "");
                var dispatcher = server.method_3734().method_9235();
                List<String> offered = dispatcher.getCompletionSuggestions(dispatcher.parse(typed, player.commandSource())).join().getList();
                out.accept("suggestions → " + player.method_7334().getName() + ": " + String.join(", ", offered));
            } else if (word.equals("click") && words.size() == 2) {
                if (player.openMenu() == null || !player.openMenu().click(Integer.parseInt(words.get(1)))) {
                    out.accept("refused: no such slot in an open menu: " + words.get(1));
                }
            } else {
                out.accept("refused: unknown input: " + line);
            }
        } catch (NumberFormatException exception) {
            out.accept("refused: not a number in: " + line);
        }
    }

    private void catchPokemon(List<String> words) {
        Set<String> labels = new HashSet<>();
        Pokemon pokemon = new Pokemon();
        boolean toPc = false;
        for (String flag : words.subList(2, words.size())) {
            if (flag.matches("\\d+")) {
                pokemon.setLevel(Integer.parseInt(flag));
            } else if (flag.startsWith("ivs=")) {
                int total = Math.min(186, Integer.parseInt(flag.substring(4)));
                for (int i = 0; i < IVs.STATS.length; i++) {
                    pokemon.getIvs().set(IVs.STATS[i], total / 6 + (i < total % 6 ? 1 : 0));
                }
            } else if (!FLAGS.contains(flag)) {
                out.accept("refused: unknown flag " + flag);
                return;
            }
            toPc |= flag.equals("pc");
            pokemon.setShiny(pokemon.getShiny() || flag.equals("shiny"));
            pokemon.setFavourite(pokemon.getFavourite() || flag.equals("favourite"));
            if (flag.equals("item")) {
                pokemon.setHeldItem(new class_1799(class_1802.field_8695));
            }
            if (Set.of("legendary", "mythical", "ultra_beast", "paradox").contains(flag)) {
                labels.add(flag);
            }
        }
        class_2960 species = class_2960.method_12829(words.get(1));
        if (species == null) {
            out.accept("refused: not a species id: " + words.get(1));
            return;
        }
        pokemon.setSpecies(new Species(species, labels));
        PokemonStore<?> party = Cobblemon.INSTANCE.getStorage().getParty(player);
        boolean inParty = !toPc && party.add(pokemon);
        if (!inParty) {
            Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon);
        }
        out.accept("caught " + pokemon.getDisplayName(false).getString() + " into the " + (inParty ? "party" : "PC"));
    }
}
