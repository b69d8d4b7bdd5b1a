package app.model;

/**
 * Two OpenVPN transport choices, each carrying the name string stored as configName.
 */
public enum Protocol {
   OPEN_VPN_TCP("Common_Protocol_Openvpn_Tcp"),
   OPEN_VPN_UDP("Common_Protocol_Openvpn_Udp");

   public final String configName;

   private Protocol(String configName) {
      this.configName = configName;
   }
}
