/*
 * Mutable server description whose identity is its numeric id alone: equals and hashCode ignore
 * hostname, country code and display name, so lists and hash sets treat same-id entries as one
 * server.
 */
package app.model;

public final class VpnServer {
   public String countryCode;
   public String displayName;
   public String hostname;
   public int id;

   public VpnServer(int id, String hostname, String countryCode, String displayName) {
      this.id = id;
      this.hostname = hostname;
      this.countryCode = countryCode;
      this.displayName = displayName;
   }

   @Override
   public boolean equals(Object other) {
      boolean isServer = other instanceof VpnServer;
      boolean result = false;
      if (!isServer) {
         return false;
      } else if (other == this) {
         return true;
      } else {
         // Example: servers (1, "a", "de", "X") and (1, "b", "ch", "Y") compare equal because only
         // id is checked.
         if (this.id == ((VpnServer)other).id) {
            result = true;
         }

         return result;
      }
   }

   @Override
   public int hashCode() {
      return this.id;
   }

   @Override
   public String toString() {
      // Output looks like VpnServer{id=2, hostname='h', countryCode='ch',
      // displayName='Switzerland'}; a null field prints as null.
      StringBuilder builder = new StringBuilder();
      builder.append("VpnServer{id=");
      builder.append(this.id);
      builder.append(", hostname='");
      builder.append(this.hostname);
      builder.append('\'');
      builder.append(", countryCode='");
      builder.append(this.countryCode);
      builder.append('\'');
      builder.append(", displayName='");
      builder.append(this.displayName);
      builder.append('\'');
      builder.append('}');
      return builder.toString();
   }
}
