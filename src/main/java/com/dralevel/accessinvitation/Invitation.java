package com.dralevel.accessinvitation;

/**
 * An access invitation of a server for a phone.
 */
public class Invitation {
   private final Guid serverGuid;
   private final byte[] serverKey;
   private final byte[] identifier;

   /**
    * A null identifier accepts the phone's own.
    */
   public Invitation(final Guid serverGuid, final byte[] serverKey, final byte[] identifier) {
      this.serverGuid = serverGuid;
      this.serverKey = serverKey;
      this.identifier = identifier;
   }

   public Guid getServerGuid() {
      return serverGuid;
   }

   public byte[] getServerKey() {
      return serverKey;
   }

   public byte[] getIdentifier() {
      return identifier;
   }
}
