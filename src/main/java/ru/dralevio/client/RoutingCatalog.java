/*
 * Declares a fixed table of five services, each described by domain suffixes, exact domain names,
 * IP CIDR ranges and Android package names for routing. Kinds a service lacks are given as empty
 * arrays rather than null, so every field of each entry can be iterated without a null check.
 * Telegram is the only entry with CIDR ranges, and it mixes IPv4 and IPv6 prefixes.
 */
package ru.dralevio.client;

public final class RoutingCatalog {
    public static final String SHA256 = "564bb036c07fd4578bcba9c0463e9422d23097e88188bbdebf45d1ddbffbdd57";

    /**
     * One catalog entry: id is a short lowercase key and name a display label; the package-private
     * constructor keeps entry creation inside this package.
     */
    public static final class Service {
        public final String id;
        public final String name;
        public final String[] domainSuffix;
        public final String[] domainExact;
        public final String[] ipCidr;
        public final String[] androidPackages;
        Service(String id,String name,String[] domainSuffix,String[] domainExact,
                String[] ipCidr,String[] androidPackages){
            this.id=id;this.name=name;this.domainSuffix=domainSuffix;
            this.domainExact=domainExact;this.ipCidr=ipCidr;
            this.androidPackages=androidPackages;
        }
    }

    /**
     * Order is YouTube, Instagram, Telegram, WhatsApp, Discord. Hosts whose parent domains are not
     * in the suffix lists, such as a storage.googleapis.com host for Discord, are listed in the
     * exact array instead.
     */
    public static final Service[] SERVICES = new Service[] {
        new Service("youtube","YouTube",new String[]{"youtube.com","youtu.be","youtube-nocookie.com",
                "googlevideo.com","ytimg.com","ggpht.com","youtube.googleapis.com","youtubei.googleapis.com",
                "youtubeembeddedplayer.googleapis.com","yt.be"},new String[]{
                "yt3.googleusercontent.com","youtube-ui.l.google.com","wide-youtube.l.google.com"},new String[0],
                new String[]{"com.google.android.youtube","com.google.android.apps.youtube.music"}),
        new Service("instagram","Instagram",new String[]{"instagram.com","cdninstagram.com","igcdn.com",
                "igsonar.com","ig.me","igtv.com"},new String[0],new String[0],new String[]{"com.instagram.android"}),
        new Service("telegram","Telegram",new String[]{"telegram.org","telegram.me","telegram.dog",
                "telegram-cdn.org","cdn-telegram.org","t.me","tdesktop.com","telegra.ph","telesco.pe",
                "tg.dev","tx.me","usercontent.dev"},new String[0],new String[]{"91.108.56.0/22","91.108.4.0/22",
                "91.108.8.0/22","91.108.16.0/22","91.108.12.0/22","149.154.160.0/20","91.105.192.0/23",
                "91.108.20.0/22","185.76.151.0/24","2001:b28:f23d::/48","2001:b28:f23f::/48",
                "2001:67c:4e8::/48","2001:b28:f23c::/48","2a0a:f280::/32"},new String[]{
                "org.telegram.messenger","org.telegram.messenger.web","org.thunderdog.challegram"}),
        new Service("whatsapp","WhatsApp",new String[]{"whatsapp.com","whatsapp.net","wa.me"},new String[0],
                new String[0],new String[]{"com.whatsapp","com.whatsapp.w4b"}),
        new Service("discord","Discord",new String[]{"discord.com","discord.gg","discordapp.com",
                "discordapp.net","discord.media","discord-activities.com","discordactivities.com",
                "discordsays.com","discord.gift","discord.gifts","discord.new","dis.gd","discordcdn.com",
                "discordstatus.com"},new String[]{
                "discord-attachments-uploads-prd.storage.googleapis.com"},new String[0],
                new String[]{"com.discord"})
    };

    /**
     * Never instantiated; everything is reached through static members.
     */
    private RoutingCatalog(){}
}
