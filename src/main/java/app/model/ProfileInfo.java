/*
 * Plain holder of a profile's id, name and address; every field starts null.
 */
package app.model;

public final class ProfileInfo {
   public String address;
   public Long id;
   public String name;
}
