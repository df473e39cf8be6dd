/*
 * Holds one user's account record: identity, password value, Unix ids and group name, an ext map,
 * three sorted sets of related access and link objects, and a session-disable flag. Equality and
 * hashing follow userId, while the natural order sorts by userName and then userId, so a TreeSet
 * of users is ordered by name.
 */
package jp.valsarel.common.db.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class User extends DefaultModel
  implements Comparable<User>
{
  private String userId;
  private String userName;
  private String passwd;
  private int unixUid = -1;
  private int unixGid = -1;
  private String unixGname;
  /**
   * getExt returns this map itself, so callers add and remove entries on the live map, and its
   * keys stay in string order.
   */
  private Map<String, Ext> ext = new TreeMap();
  /**
   * A TreeSet keeps its elements in natural order, so each AccessUser added must be comparable
   * with the others; getAccessUser returns this same set.
   */
  private Set<AccessUser> accessUser = new TreeSet();
  private Set<AccessContext> accessContext = new TreeSet();
  private Set<ContextLink> contextLink = new TreeSet();

  private boolean sessionDisable = false;

  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof User)) return false;
    User u = (User)obj;
    // When both ids are null, two users are equal only if their hash codes, taken from the
    // superclass, also match; otherwise the ids are compared by value.
    return this.userId == null ? u.userId == null && hashCode() == u.hashCode() : this.userId.equals(u.userId);
  }

  public int hashCode() {
    return this.userId == null ? super.hashCode() : this.userId.hashCode();
  }

  public int compareTo(User t)
  {
    // A null name, null id or null argument counts as the empty string and so sorts first; for
    // example, names "b" and null give a positive result.
    String ns = this.userName == null ? "" : this.userName;
    String nt = t == null || t.userName == null ? "" : t.userName;

    int c = ns.compareTo(nt);
    if (c != 0) return c;
    String is = this.userId == null ? "" : this.userId;
    String it = t == null || t.userId == null ? "" : t.userId;
    return is.compareTo(it);
  }

  public String getPasswd()
  {
    return this.passwd;
  }
  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }
  public String getUserName() {
    return this.userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
  public Map<String, Ext> getExt() {
    return this.ext;
  }
  public int getUnixUid() {
    return this.unixUid;
  }

  public void setUnixUid(int unixUid) {
    this.unixUid = unixUid;
  }

  public String getUserId()
  {
    return this.userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public int getUnixGid() {
    return this.unixGid;
  }

  public void setUnixGid(int unixGid) {
    this.unixGid = unixGid;
  }

  public String getUnixGname() {
    return this.unixGname;
  }

  public void setUnixGname(String unixGname) {
    this.unixGname = unixGname;
  }

  public Set<AccessContext> getAccessContext() {
    return this.accessContext;
  }

  public Set<AccessUser> getAccessUser() {
    return this.accessUser;
  }

  public Set<ContextLink> getContextLink() {
    return this.contextLink;
  }

  public boolean isSessionDisable()
  {
    return this.sessionDisable;
  }

  public void setSessionDisable(boolean sessionDisable) {
    this.sessionDisable = sessionDisable;
  }
}
