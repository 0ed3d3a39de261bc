/*
 * Holds the mod's settings as a tree of plain mutable objects. The root class has one public field
 * per section, and each section is a nested static class whose public fields take their default
 * values from inline initializers. Constructing a ModConfig therefore gives a complete default
 * configuration. Every section, list and icon is allocated fresh for each instance, so two configs
 * share no mutable object. The only method is a small factory that builds a menu icon in one
 * expression.
 */
package com.zenretec.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Final, with no declared constructor, so only the implicit no-argument constructor exists. Fields
 * are public and non-final, so any holder of an instance can replace a whole section or a single
 * value.
 */
public final class ModConfig {
    public String version = "1.2.1";
    public String defaultLanguage = "en_us";
    /**
     * Stored as text in the region-id form that java.time.ZoneId accepts. Nothing here parses it,
     * so an invalid id goes unnoticed when the object is built.
     */
    public String timezone = "America/Sao_Paulo";
    public boolean debug = false;

    /**
     * Each section is created inline, so none is null on a fresh instance. Because the fields are
     * public, any of them can later be set to null.
     */
    public Economy economy = new Economy();
    public Calculation calculation = new Calculation();
    public Tax tax = new Tax();
    public DailyLimits dailyLimits = new DailyLimits();
    public Protections protections = new Protections();
    public Multipliers multipliers = new Multipliers();
    public Ranking ranking = new Ranking();
    public Menu menu = new Menu();
    public Permissions permissions = new Permissions();
    public Transactions transactions = new Transactions();
    public Webhook webhook = new Webhook();
    public Audit audit = new Audit();

    public static final class Economy {
        /**
         * A free-form string rather than an enum, so a misspelt mode is not rejected by this
         * class.
         */
        public String mode = "INTERNAL_POINTS";
        public String pointsName = "Recycle Points";
        public String pointsShortName = "RP";
        public boolean allowDecimals = false;
        public BigDecimal maximumBalance = new BigDecimal("1000000000");
        /**
         * Both command lists start empty and are separate ArrayList objects for each Economy
         * instance.
         */
        public List<String> rewardCommands = new ArrayList<>();
        public List<String> rollbackCommands = new ArrayList<>();
        public boolean failTransactionWhenCommandFails = true;
        public boolean zeroCommandResultIsFailure = false;
        public boolean requireRollbackForExternalEconomy = true;
        public boolean requireRollbackForMultipleCommands = true;
    }

    public static final class Calculation {
        public BigDecimal baseValue = new BigDecimal("10");
        public BigDecimal valuePerLevel = new BigDecimal("2");
        /**
         * Built from the string "0.50", so the value keeps scale 2. A BigDecimal made from the
         * double 0.5 would have scale 1: equals would then differ, while compareTo would still
         * return 0.
         */
        public BigDecimal valuePerIvPoint = new BigDecimal("0.50");
        public BigDecimal shinyMultiplier = new BigDecimal("10");
        public BigDecimal legendaryMultiplier = new BigDecimal("15");
        public BigDecimal mythicalMultiplier = new BigDecimal("20");
        public BigDecimal ultraBeastMultiplier = new BigDecimal("8");
        public BigDecimal paradoxMultiplier = new BigDecimal("6");
        /**
         * BigDecimal.ONE is an immutable shared constant, so sharing it across instances lets no
         * instance change another's value.
         */
        public BigDecimal minimumValue = BigDecimal.ONE;
        public BigDecimal maximumValue = new BigDecimal("100000");
        public int scale = 2;
        /**
         * The value "DOWN" matches the constant name java.math.RoundingMode.DOWN, which truncates
         * toward zero. For example, 12.349 at scale 2 becomes 12.34.
         */
        public String roundingMode = "DOWN";
    }

    public static final class Tax {
        public boolean enabled = true;
        public String type = "PERCENTAGE";
        public BigDecimal value = new BigDecimal("5");
        public boolean showInMenu = true;
        /**
         * Empty by default. Each TaxPermission pairs a permission node with its own value.
         */
        public List<TaxPermission> permissions = new ArrayList<>();
    }

    /**
     * The shown defaults create no TaxPermission. These initializers only fill in an entry that is
     * built with new.
     */
    public static final class TaxPermission {
        public String permission = "zenretec.tax.vip";
        public BigDecimal value = new BigDecimal("3");
    }

    public static final class DailyLimits {
        public boolean enabled = true;
        public int maximumPokemon = 30;
        public BigDecimal maximumReward = new BigDecimal("10000");
        /**
         * A plain int with no range check in this class.
         */
        public int resetHour = 0;
        public List<LimitPermission> permissions = new ArrayList<>();
    }

    public static final class LimitPermission {
        public String permission = "zenretec.limit.vip";
        public int maximumPokemon = 60;
        public BigDecimal maximumReward = new BigDecimal("25000");
    }

    public static final class Protections {
        public boolean blockShiny = true;
        public boolean blockLegendary = true;
        public boolean blockMythical = true;
        public boolean blockUltraBeast = false;
        public boolean blockParadox = false;
        public boolean blockProtected = true;
        public boolean blockFavorite = false;
        public boolean blockHeldItems = true;
        public boolean requireDoubleConfirmationForRarePokemon = true;
        /**
         * Equals the default Menu.pokemonPerPage of 45, but nothing in this code ties the two
         * values together.
         */
        public int maximumPerTransaction = 45;
        public int cooldownSeconds = 2;
        public List<String> blacklistedSpecies = new ArrayList<>();
        public List<String> whitelistedSpecies = new ArrayList<>();
        /**
         * Kept as text alongside both species lists, which start empty.
         */
        public String listMode = "BLACKLIST";
    }

    public static final class Multipliers {
        /**
         * The stacking rule is free text with no validation here.
         */
        public String stacking = "HIGHEST_ONLY";
        public List<PermissionMultiplier> permissions = new ArrayList<>();
    }

    public static final class PermissionMultiplier {
        public String permission = "zenretec.multiplier.vip";
        public BigDecimal multiplier = new BigDecimal("1.25");
    }

    public static final class Ranking {
        public boolean enabled = true;
        /**
         * The value matches the constant name java.time.DayOfWeek.MONDAY, but it is stored as a
         * string.
         */
        public String resetDay = "MONDAY";
        public int resetHour = 0;
        public boolean broadcastWinners = true;
        /**
         * The braces placeholders and the ampersand colour codes are literal text here; this class
         * substitutes nothing.
         */
        public String broadcastMessage = "&2♻ &aZenreTec &8» &fWeekly winner: &e{player} &7(#{position}, {weekly_reward})";
        public int displayedPositions = 10;
        public boolean zeroCommandResultIsFailure = false;
        public boolean stopOnCommandFailure = true;
        public boolean durablePayoutProtection = true;
        public List<RankingReward> rewards = new ArrayList<>();
    }

    public static final class RankingReward {
        /**
         * Each new reward entry defaults to position 1, so entries built without setting it share
         * that position.
         */
        public int position = 1;
        public List<String> commands = new ArrayList<>();
    }

    public static final class Menu {
        public String title = "♻ ZenreTec";
        public int pokemonPerPage = 45;
        public boolean showPcPokemon = true;
        public boolean showPartyPokemon = true;
        public boolean closeAfterRecycle = false;
        public boolean showCalculationBreakdown = true;

        /**
         * Each icon comes from its own Icon.of call, so every field holds a distinct object. For
         * example, previousPageIcon and nextPageIcon have equal contents, yet changing one leaves
         * the other untouched.
         */
        public Icon normalPokemonIcon = Icon.of("minecraft:paper", 0, false);
        public Icon selectedPokemonIcon = Icon.of("minecraft:lime_dye", 0, true);
        public Icon shinyPokemonIcon = Icon.of("minecraft:nether_star", 0, true);
        public Icon protectedPokemonIcon = Icon.of("minecraft:shield", 0, true);
        public Icon previousPageIcon = Icon.of("minecraft:arrow", 0, false);
        public Icon nextPageIcon = Icon.of("minecraft:arrow", 0, false);
        public Icon historyIcon = Icon.of("minecraft:book", 0, false);
        public Icon pointsIcon = Icon.of("minecraft:gold_ingot", 9001, true);
        public Icon limitIcon = Icon.of("minecraft:clock", 0, false);
        public Icon confirmIcon = Icon.of("minecraft:lime_concrete", 0, false);
        public Icon rareConfirmIcon = Icon.of("minecraft:red_concrete", 0, true);
        public Icon rankingIcon = Icon.of("minecraft:emerald", 0, false);
        public Icon eventIcon = Icon.of("minecraft:experience_bottle", 0, false);
        public Icon languageIcon = Icon.of("minecraft:writable_book", 0, false);
        public Icon cancelIcon = Icon.of("minecraft:red_concrete", 0, false);
        public Icon backIcon = Icon.of("minecraft:barrier", 0, false);
        public Icon fillerIcon = Icon.of("minecraft:gray_stained_glass_pane", 0, false);
    }

    public static final class Icon {
        public String material = "minecraft:paper";
        public int customModelData = 0;
        public boolean glowing = false;

        /**
         * Creates an Icon and overwrites all three field defaults with the arguments. No argument
         * is checked, so a null material is stored as null.
         */
        public static Icon of(String material, int customModelData, boolean glowing) {
            Icon icon = new Icon();
            icon.material = material;
            icon.customModelData = customModelData;
            icon.glowing = glowing;
            return icon;
        }
    }

    public static final class Permissions {
        public boolean enforcePlayerPermissions = false;
        public boolean operatorBypass = true;
        /**
         * A plain int with no range enforced here.
         */
        public int adminPermissionLevel = 4;

        public String use = "zenretec.use";
        public String history = "zenretec.history";
        public String ranking = "zenretec.ranking";
        public String points = "zenretec.points";
        public String limit = "zenretec.limit";
        public String language = "zenretec.language";

        public String bypassShiny = "zenretec.bypass.shiny";
        public String bypassLegendary = "zenretec.bypass.legendary";
        public String bypassMythical = "zenretec.bypass.mythical";
        public String bypassUltraBeast = "zenretec.bypass.ultra_beast";
        public String bypassParadox = "zenretec.bypass.paradox";
        public String bypassProtected = "zenretec.bypass.protected";
        public String bypassFavorite = "zenretec.bypass.favorite";
        public String bypassHeldItem = "zenretec.bypass.held_item";

        public String admin = "zenretec.admin";
    }

    public static final class Transactions {
        public boolean strictCommercialSafety = true;
        public boolean disableWhenConfigurationInvalid = true;
        public boolean preventDuplicatePokemonRewards = true;
        public boolean automaticRecovery = true;
        public boolean recoverWhenPlayerJoins = true;
        /**
         * No lower or upper bound is checked on this length.
         */
        public int transactionIdRandomLength = 12;
    }

    public static final class Webhook {
        public boolean enabled = false;
        public String url = "";
        public boolean logTransactions = false;
        public boolean logWeeklyWinners = true;
        public String username = "ZenreTec";
    }

    public static final class Audit {
        public boolean logToFile = true;
        public boolean retainFailedTransactions = true;
        /**
         * Stored without validation, so zero or negative values are accepted by this class.
         */
        public int retentionDays = 90;
    }
}
