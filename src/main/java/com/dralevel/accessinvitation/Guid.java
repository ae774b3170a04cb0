package com.dralevel.accessinvitation;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Guid {
   private final UUID uuid;

   public Guid(final UUID uuid) {
      this.uuid = uuid;
   }

   /**
    * The 16 bytes of the GUID, most significant first.
    */
   public byte[] toByteArray() {
      return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
   }
}
