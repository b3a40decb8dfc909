/*
 * Holds one record of 29 text values, which can be filled in three ways: the no-argument
 * constructor plus setters, the all-arguments constructor, or the nested builder, whose build()
 * passes its values to that constructor in declaration order. Nothing is parsed, checked or
 * converted, so every value is stored and returned as the same String reference, and null is
 * allowed everywhere. equals, hashCode and toString all read the values through the getters, in
 * the same fixed field order, so the three stay in step. A field added to the class must therefore
 * be added to each of them, to the constructor and to the builder. Instances are mutable, so their
 * hash changes whenever a setter runs.
 */
package weaver.monitor.bean;

/** oracle 数据记录类 */
public class OracleDataDTO {

  /**
   * All 29 fields are Strings and start as null unless a constructor, setter or builder sets them.
   * No value is converted to a number, so comparisons in equals are plain text comparisons: "5",
   * "5.0" and " 5" all count as different.
   */
  private String ecology;

  private String cnt;

  private String num;

  private String used;

  private String idle;

  private String userpr;

  private String name;

  private String oracleName;

  private String quota;

  private String usedPercent;

  private String reclatmable;

  private String connNum;

  private String sesscount;

  private String logonsCumulative;

  private String dbBlockGets;

  private String physicalReads;

  private String physicalWrites;

  private String executeCount;

  private String userCommits;

  private String redoSize;

  private String parseCountHard;

  private String owner;

  private String segmentName;

  private String countPartitionName;

  private String sizeTable;

  private String sizelob;

  private String sizeIndex;

  private String indexCount;

  private String sumTotal;

  /**
   * Returns a new, unshared builder with every field null. Values set on one builder never leak
   * into another.
   */
  public static OracleDataDTOBuilder builder() {
    return new OracleDataDTOBuilder();
  }

  /**
   * Returns the stored reference unchanged, including null, with no default, trimming or copying.
   * The same holds for every getter below.
   */
  public String getEcology() {
    return ecology;
  }

  public String getCnt() {
    return cnt;
  }

  public String getNum() {
    return num;
  }

  public String getUsed() {
    return used;
  }

  public String getIdle() {
    return idle;
  }

  public String getUserpr() {
    return userpr;
  }

  public String getName() {
    return name;
  }

  public String getOracleName() {
    return oracleName;
  }

  public String getQuota() {
    return quota;
  }

  public String getUsedPercent() {
    return usedPercent;
  }

  public String getReclatmable() {
    return reclatmable;
  }

  public String getConnNum() {
    return connNum;
  }

  public String getSesscount() {
    return sesscount;
  }

  public String getLogonsCumulative() {
    return logonsCumulative;
  }

  public String getDbBlockGets() {
    return dbBlockGets;
  }

  public String getPhysicalReads() {
    return physicalReads;
  }

  public String getPhysicalWrites() {
    return physicalWrites;
  }

  public String getExecuteCount() {
    return executeCount;
  }

  public String getUserCommits() {
    return userCommits;
  }

  public String getRedoSize() {
    return redoSize;
  }

  public String getParseCountHard() {
    return parseCountHard;
  }

  public String getOwner() {
    return owner;
  }

  public String getSegmentName() {
    return segmentName;
  }

  public String getCountPartitionName() {
    return countPartitionName;
  }

  public String getSizeTable() {
    return sizeTable;
  }

  public String getSizelob() {
    return sizelob;
  }

  public String getSizeIndex() {
    return sizeIndex;
  }

  public String getIndexCount() {
    return indexCount;
  }

  public String getSumTotal() {
    return sumTotal;
  }

  /**
   * Overwrites the field without any check, so null and empty strings are accepted, and the same
   * holds for every setter below. equals and hashCode read these fields, so calling a setter on an
   * instance already held in a HashSet, or used as a HashMap key, leaves it filed under its old
   * hash.
   */
  public void setEcology(String ecology) {
    this.ecology = ecology;
  }

  public void setCnt(String cnt) {
    this.cnt = cnt;
  }

  public void setNum(String num) {
    this.num = num;
  }

  public void setUsed(String used) {
    this.used = used;
  }

  public void setIdle(String idle) {
    this.idle = idle;
  }

  public void setUserpr(String userpr) {
    this.userpr = userpr;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOracleName(String oracleName) {
    this.oracleName = oracleName;
  }

  public void setQuota(String quota) {
    this.quota = quota;
  }

  public void setUsedPercent(String usedPercent) {
    this.usedPercent = usedPercent;
  }

  public void setReclatmable(String reclatmable) {
    this.reclatmable = reclatmable;
  }

  public void setConnNum(String connNum) {
    this.connNum = connNum;
  }

  public void setSesscount(String sesscount) {
    this.sesscount = sesscount;
  }

  public void setLogonsCumulative(String logonsCumulative) {
    this.logonsCumulative = logonsCumulative;
  }

  public void setDbBlockGets(String dbBlockGets) {
    this.dbBlockGets = dbBlockGets;
  }

  public void setPhysicalReads(String physicalReads) {
    this.physicalReads = physicalReads;
  }

  public void setPhysicalWrites(String physicalWrites) {
    this.physicalWrites = physicalWrites;
  }

  public void setExecuteCount(String executeCount) {
    this.executeCount = executeCount;
  }

  public void setUserCommits(String userCommits) {
    this.userCommits = userCommits;
  }

  public void setRedoSize(String redoSize) {
    this.redoSize = redoSize;
  }

  public void setParseCountHard(String parseCountHard) {
    this.parseCountHard = parseCountHard;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setSegmentName(String segmentName) {
    this.segmentName = segmentName;
  }

  public void setCountPartitionName(String countPartitionName) {
    this.countPartitionName = countPartitionName;
  }

  public void setSizeTable(String sizeTable) {
    this.sizeTable = sizeTable;
  }

  public void setSizelob(String sizelob) {
    this.sizelob = sizelob;
  }

  public void setSizeIndex(String sizeIndex) {
    this.sizeIndex = sizeIndex;
  }

  public void setIndexCount(String indexCount) {
    this.indexCount = indexCount;
  }

  public void setSumTotal(String sumTotal) {
    this.sumTotal = sumTotal;
  }

  /**
   * Two instances are equal only when all 29 values match pairwise, with two nulls counting as a
   * match. The comparison stops at the first field that differs.
   */
  @Override
  public boolean equals(Object o) {
    // The same reference is equal at once, before any getter is called.
    if (o == this) return true;
    // Also rejects null, since null instanceof anything is false, and rejects every type outside
    // this class and its subclasses.
    if (!(o instanceof OracleDataDTO)) return false;
    OracleDataDTO other = (OracleDataDTO) o;
    // Asks the other object whether it accepts this one. If a subclass overrides canEqual to
    // require its own type, equality fails in both directions, which keeps a.equals(b) and
    // b.equals(a) in agreement.
    if (!other.canEqual(this)) return false;
    // Values are read through getters rather than fields, so a subclass that overrides a getter
    // also changes what is compared here.
    Object this$ecology = this.getEcology();
    Object other$ecology = other.getEcology();
    // Null-safe test: if this side is null, the pair matches only when the other side is null too.
    // Otherwise String.equals decides, which is exact and case-sensitive, so "abc" and "ABC"
    // differ.
    if (this$ecology == null ? other$ecology != null : !this$ecology.equals(other$ecology))
      return false;
    Object this$cnt = this.getCnt();
    Object other$cnt = other.getCnt();
    if (this$cnt == null ? other$cnt != null : !this$cnt.equals(other$cnt)) return false;
    Object this$num = this.getNum();
    Object other$num = other.getNum();
    if (this$num == null ? other$num != null : !this$num.equals(other$num)) return false;
    Object this$used = this.getUsed();
    Object other$used = other.getUsed();
    if (this$used == null ? other$used != null : !this$used.equals(other$used)) return false;
    Object this$idle = this.getIdle();
    Object other$idle = other.getIdle();
    if (this$idle == null ? other$idle != null : !this$idle.equals(other$idle)) return false;
    Object this$userpr = this.getUserpr();
    Object other$userpr = other.getUserpr();
    if (this$userpr == null ? other$userpr != null : !this$userpr.equals(other$userpr))
      return false;
    Object this$name = this.getName();
    Object other$name = other.getName();
    if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
    Object this$oracleName = this.getOracleName();
    Object other$oracleName = other.getOracleName();
    if (this$oracleName == null ? other$oracleName != null : !this$oracleName.equals(other$oracleName))
      return false;
    Object this$quota = this.getQuota();
    Object other$quota = other.getQuota();
    if (this$quota == null ? other$quota != null : !this$quota.equals(other$quota)) return false;
    Object this$usedPercent = this.getUsedPercent();
    Object other$usedPercent = other.getUsedPercent();
    if (this$usedPercent == null ? other$usedPercent != null : !this$usedPercent.equals(other$usedPercent))
      return false;
    Object this$reclatmable = this.getReclatmable();
    Object other$reclatmable = other.getReclatmable();
    if (this$reclatmable == null ? other$reclatmable != null : !this$reclatmable.equals(other$reclatmable))
      return false;
    Object this$connNum = this.getConnNum();
    Object other$connNum = other.getConnNum();
    if (this$connNum == null ? other$connNum != null : !this$connNum.equals(other$connNum))
      return false;
    Object this$sesscount = this.getSesscount();
    Object other$sesscount = other.getSesscount();
    if (this$sesscount == null ? other$sesscount != null : !this$sesscount.equals(other$sesscount))
      return false;
    Object this$logonsCumulative = this.getLogonsCumulative();
    Object other$logonsCumulative = other.getLogonsCumulative();
    // Same null-safe check as the single-line ones above, only wrapped over three lines.
    if (this$logonsCumulative == null
        ? other$logonsCumulative != null
        : !this$logonsCumulative.equals(other$logonsCumulative)) return false;
    Object this$dbBlockGets = this.getDbBlockGets();
    Object other$dbBlockGets = other.getDbBlockGets();
    if (this$dbBlockGets == null
        ? other$dbBlockGets != null
        : !this$dbBlockGets.equals(other$dbBlockGets)) return false;
    Object this$physicalReads = this.getPhysicalReads();
    Object other$physicalReads = other.getPhysicalReads();
    if (this$physicalReads == null
        ? other$physicalReads != null
        : !this$physicalReads.equals(other$physicalReads)) return false;
    Object this$physicalWrites = this.getPhysicalWrites();
    Object other$physicalWrites = other.getPhysicalWrites();
    if (this$physicalWrites == null
        ? other$physicalWrites != null
        : !this$physicalWrites.equals(other$physicalWrites)) return false;
    Object this$executeCount = this.getExecuteCount();
    Object other$executeCount = other.getExecuteCount();
    if (this$executeCount == null
        ? other$executeCount != null
        : !this$executeCount.equals(other$executeCount)) return false;
    Object this$userCommits = this.getUserCommits();
    Object other$userCommits = other.getUserCommits();
    if (this$userCommits == null
        ? other$userCommits != null
        : !this$userCommits.equals(other$userCommits)) return false;
    Object this$redoSize = this.getRedoSize();
    Object other$redoSize = other.getRedoSize();
    if (this$redoSize == null ? other$redoSize != null : !this$redoSize.equals(other$redoSize))
      return false;
    Object this$parseCountHard = this.getParseCountHard();
    Object other$parseCountHard = other.getParseCountHard();
    if (this$parseCountHard == null
        ? other$parseCountHard != null
        : !this$parseCountHard.equals(other$parseCountHard)) return false;
    Object this$owner = this.getOwner();
    Object other$owner = other.getOwner();
    if (this$owner == null ? other$owner != null : !this$owner.equals(other$owner)) return false;
    Object this$segmentName = this.getSegmentName();
    Object other$segmentName = other.getSegmentName();
    if (this$segmentName == null
        ? other$segmentName != null
        : !this$segmentName.equals(other$segmentName)) return false;
    Object this$countPartitionName = this.getCountPartitionName();
    Object other$countPartitionName = other.getCountPartitionName();
    if (this$countPartitionName == null
        ? other$countPartitionName != null
        : !this$countPartitionName.equals(other$countPartitionName)) return false;
    Object this$sizeTable = this.getSizeTable();
    Object other$sizeTable = other.getSizeTable();
    if (this$sizeTable == null ? other$sizeTable != null : !this$sizeTable.equals(other$sizeTable))
      return false;
    Object this$sizelob = this.getSizelob();
    Object other$sizelob = other.getSizelob();
    if (this$sizelob == null ? other$sizelob != null : !this$sizelob.equals(other$sizelob))
      return false;
    Object this$sizeIndex = this.getSizeIndex();
    Object other$sizeIndex = other.getSizeIndex();
    if (this$sizeIndex == null
        ? other$sizeIndex != null
        : !this$sizeIndex.equals(other$sizeIndex)) return false;
    Object this$indexCount = this.getIndexCount();
    Object other$indexCount = other.getIndexCount();
    if (this$indexCount == null
        ? other$indexCount != null
        : !this$indexCount.equals(other$indexCount)) return false;
    // Last field checked. The order of the checks affects only how soon a mismatch is found, not
    // the result.
    Object this$sumTotal = this.getSumTotal();
    Object other$sumTotal = other.getSumTotal();
    if (this$sumTotal == null ? other$sumTotal != null : !this$sumTotal.equals(other$sumTotal))
      return false;
    // Reached only when none of the 29 checks found a difference.
    return true;
  }

  /**
   * Hook that equals calls on the other object. Here any OracleDataDTO, subclasses included, is
   * accepted. A subclass that overrides this to require its own type stops plain instances from
   * being equal to it.
   */
  protected boolean canEqual(Object other) {
    return other instanceof OracleDataDTO;
  }

  /**
   * Folds the 29 values in the same order and from the same getters as equals, so equal instances
   * always produce equal hashes.
   */
  @Override
  public int hashCode() {
    int PRIME = 59;
    // Starts at 1. Each step multiplies the running value by 59 and adds the field's hash, or 43
    // when the field is null. Example: ecology "a" has hash 97, giving 1*59+97 = 156; if cnt is
    // null, the next value is 156*59+43 = 9247.
    int result = 1;
    Object $ecology = this.getEcology();
    result = result * 59 + ($ecology == null ? 43 : $ecology.hashCode());
    Object $cnt = this.getCnt();
    // Multiplying before each addition makes the hash depend on which field holds which value.
    // With ecology "a" and cnt "b" the first two steps give 156 then 156*59+98 = 9302; with the
    // values swapped they give 157 then 157*59+97 = 9360.
    result = result * 59 + ($cnt == null ? 43 : $cnt.hashCode());
    Object $num = this.getNum();
    // A null and a String whose own hash is 43 add the same amount at this step. Such instances
    // can share a hash, while equals still tells them apart.
    result = result * 59 + ($num == null ? 43 : $num.hashCode());
    Object $used = this.getUsed();
    result = result * 59 + ($used == null ? 43 : $used.hashCode());
    Object $idle = this.getIdle();
    result = result * 59 + ($idle == null ? 43 : $idle.hashCode());
    Object $userpr = this.getUserpr();
    result = result * 59 + ($userpr == null ? 43 : $userpr.hashCode());
    Object $name = this.getName();
    result = result * 59 + ($name == null ? 43 : $name.hashCode());
    Object $oracleName = this.getOracleName();
    result = result * 59 + ($oracleName == null ? 43 : $oracleName.hashCode());
    Object $quota = this.getQuota();
    result = result * 59 + ($quota == null ? 43 : $quota.hashCode());
    Object $usedPercent = this.getUsedPercent();
    result = result * 59 + ($usedPercent == null ? 43 : $usedPercent.hashCode());
    Object $reclatmable = this.getReclatmable();
    result = result * 59 + ($reclatmable == null ? 43 : $reclatmable.hashCode());
    Object $connNum = this.getConnNum();
    result = result * 59 + ($connNum == null ? 43 : $connNum.hashCode());
    Object $sesscount = this.getSesscount();
    result = result * 59 + ($sesscount == null ? 43 : $sesscount.hashCode());
    Object $logonsCumulative = this.getLogonsCumulative();
    // The arithmetic is int and wraps silently on overflow, which happens after only a few fields,
    // so the final result can be any int, negative ones included.
    result = result * 59 + ($logonsCumulative == null ? 43 : $logonsCumulative.hashCode());
    Object $dbBlockGets = this.getDbBlockGets();
    result = result * 59 + ($dbBlockGets == null ? 43 : $dbBlockGets.hashCode());
    Object $physicalReads = this.getPhysicalReads();
    result = result * 59 + ($physicalReads == null ? 43 : $physicalReads.hashCode());
    Object $physicalWrites = this.getPhysicalWrites();
    result = result * 59 + ($physicalWrites == null ? 43 : $physicalWrites.hashCode());
    Object $executeCount = this.getExecuteCount();
    result = result * 59 + ($executeCount == null ? 43 : $executeCount.hashCode());
    Object $userCommits = this.getUserCommits();
    result = result * 59 + ($userCommits == null ? 43 : $userCommits.hashCode());
    Object $redoSize = this.getRedoSize();
    result = result * 59 + ($redoSize == null ? 43 : $redoSize.hashCode());
    Object $parseCountHard = this.getParseCountHard();
    result = result * 59 + ($parseCountHard == null ? 43 : $parseCountHard.hashCode());
    Object $owner = this.getOwner();
    result = result * 59 + ($owner == null ? 43 : $owner.hashCode());
    Object $segmentName = this.getSegmentName();
    result = result * 59 + ($segmentName == null ? 43 : $segmentName.hashCode());
    Object $countPartitionName = this.getCountPartitionName();
    result = result * 59 + ($countPartitionName == null ? 43 : $countPartitionName.hashCode());
    Object $sizeTable = this.getSizeTable();
    result = result * 59 + ($sizeTable == null ? 43 : $sizeTable.hashCode());
    Object $sizelob = this.getSizelob();
    result = result * 59 + ($sizelob == null ? 43 : $sizelob.hashCode());
    Object $sizeIndex = this.getSizeIndex();
    result = result * 59 + ($sizeIndex == null ? 43 : $sizeIndex.hashCode());
    Object $indexCount = this.getIndexCount();
    result = result * 59 + ($indexCount == null ? 43 : $indexCount.hashCode());
    Object $sumTotal = this.getSumTotal();
    result = result * 59 + ($sumTotal == null ? 43 : $sumTotal.hashCode());
    // Nothing is cached, so the value is computed afresh from the current fields on every call and
    // reflects the latest setter calls.
    return result;
  }

  /**
   * Lists every field as name=value in declaration order. Nulls print as the text null, and values
   * are neither quoted nor escaped. An empty string therefore shows as "name=" with nothing after
   * it, and a value containing ", " cannot be told apart from a separator.
   */
  @Override
  public String toString() {
    return "OracleDataDTO(ecology="
        + this.getEcology()
        + ", cnt="
        + this.getCnt()
        + ", num="
        + this.getNum()
        + ", used="
        + this.getUsed()
        + ", idle="
        + this.getIdle()
        + ", userpr="
        + this.getUserpr()
        + ", name="
        + this.getName()
        + ", oracleName="
        + this.getOracleName()
        + ", quota="
        + this.getQuota()
        + ", usedPercent="
        + this.getUsedPercent()
        + ", reclatmable="
        + this.getReclatmable()
        + ", connNum="
        + this.getConnNum()
        + ", sesscount="
        + this.getSesscount()
        + ", logonsCumulative="
        + this.getLogonsCumulative()
        + ", dbBlockGets="
        + this.getDbBlockGets()
        + ", physicalReads="
        + this.getPhysicalReads()
        + ", physicalWrites="
        + this.getPhysicalWrites()
        + ", executeCount="
        + this.getExecuteCount()
        + ", userCommits="
        + this.getUserCommits()
        + ", redoSize="
        + this.getRedoSize()
        + ", parseCountHard="
        + this.getParseCountHard()
        + ", owner="
        + this.getOwner()
        + ", segmentName="
        + this.getSegmentName()
        + ", countPartitionName="
        + this.getCountPartitionName()
        + ", sizeTable="
        + this.getSizeTable()
        + ", sizelob="
        + this.getSizelob()
        + ", sizeIndex="
        + this.getSizeIndex()
        + ", indexCount="
        + this.getIndexCount()
        + ", sumTotal="
        + this.getSumTotal()
        + ")";
  }

  /**
   * Arguments are positional and all of type String, so swapping two of them still compiles and
   * silently stores values in the wrong fields. The builder avoids this by naming each value, and
   * its build() depends on this exact parameter order.
   */
  public OracleDataDTO(
      String ecology,
      String cnt,
      String num,
      String used,
      String idle,
      String userpr,
      String name,
      String oracleName,
      String quota,
      String usedPercent,
      String reclatmable,
      String connNum,
      String sesscount,
      String logonsCumulative,
      String dbBlockGets,
      String physicalReads,
      String physicalWrites,
      String executeCount,
      String userCommits,
      String redoSize,
      String parseCountHard,
      String owner,
      String segmentName,
      String countPartitionName,
      String sizeTable,
      String sizelob,
      String sizeIndex,
      String indexCount,
      String sumTotal) {
    // References are stored as given. String is immutable, so sharing them with the caller cannot
    // change this instance afterwards.
    this.ecology = ecology;
    this.cnt = cnt;
    this.num = num;
    this.used = used;
    this.idle = idle;
    this.userpr = userpr;
    this.name = name;
    this.oracleName = oracleName;
    this.quota = quota;
    this.usedPercent = usedPercent;
    this.reclatmable = reclatmable;
    this.connNum = connNum;
    this.sesscount = sesscount;
    this.logonsCumulative = logonsCumulative;
    this.dbBlockGets = dbBlockGets;
    this.physicalReads = physicalReads;
    this.physicalWrites = physicalWrites;
    this.executeCount = executeCount;
    this.userCommits = userCommits;
    this.redoSize = redoSize;
    this.parseCountHard = parseCountHard;
    this.owner = owner;
    this.segmentName = segmentName;
    this.countPartitionName = countPartitionName;
    this.sizeTable = sizeTable;
    this.sizelob = sizelob;
    this.sizeIndex = sizeIndex;
    this.indexCount = indexCount;
    this.sumTotal = sumTotal;
  }

  /**
   * Leaves all 29 fields null, for filling through the setters.
   */
  public OracleDataDTO() {}

  /**
   * Collects values one by one and hands them to the all-arguments constructor on build(). It is
   * mutable and not tied to any instance it builds. build() can be called more than once, each
   * call making a new OracleDataDTO from the values held at that moment, and later builder calls
   * do not change objects already built.
   */
  public static class OracleDataDTOBuilder {
    /**
     * Mirrors the outer fields one for one. Any field never set here stays null in the built
     * object.
     */
    private String ecology;
    private String cnt;
    private String num;
    private String used;
    private String idle;
    private String userpr;
    private String name;
    private String oracleName;
    private String quota;
    private String usedPercent;
    private String reclatmable;
    private String connNum;
    private String sesscount;
    private String logonsCumulative;
    private String dbBlockGets;
    private String physicalReads;
    private String physicalWrites;
    private String executeCount;
    private String userCommits;
    private String redoSize;
    private String parseCountHard;
    private String owner;
    private String segmentName;
    private String countPartitionName;
    private String sizeTable;
    private String sizelob;
    private String sizeIndex;
    private String indexCount;
    private String sumTotal;

    /**
     * Package-private, so code in other packages must start from OracleDataDTO.builder().
     */
    OracleDataDTOBuilder() {}

    /**
     * Stores the value and returns this same builder so calls can be chained. Calling the same
     * method twice keeps the last value, and null is accepted. Every builder method below works
     * the same way.
     */
    public OracleDataDTOBuilder ecology(String ecology) {
      this.ecology = ecology;
      return this;
    }

    public OracleDataDTOBuilder cnt(String cnt) {
      this.cnt = cnt;
      return this;
    }

    public OracleDataDTOBuilder num(String num) {
      this.num = num;
      return this;
    }

    public OracleDataDTOBuilder used(String used) {
      this.used = used;
      return this;
    }

    public OracleDataDTOBuilder idle(String idle) {
      this.idle = idle;
      return this;
    }

    public OracleDataDTOBuilder userpr(String userpr) {
      this.userpr = userpr;
      return this;
    }

    public OracleDataDTOBuilder name(String name) {
      this.name = name;
      return this;
    }

    public OracleDataDTOBuilder oracleName(String oracleName) {
      this.oracleName = oracleName;
      return this;
    }

    public OracleDataDTOBuilder quota(String quota) {
      this.quota = quota;
      return this;
    }

    public OracleDataDTOBuilder usedPercent(String usedPercent) {
      this.usedPercent = usedPercent;
      return this;
    }

    public OracleDataDTOBuilder reclatmable(String reclatmable) {
      this.reclatmable = reclatmable;
      return this;
    }

    public OracleDataDTOBuilder connNum(String connNum) {
      this.connNum = connNum;
      return this;
    }

    public OracleDataDTOBuilder sesscount(String sesscount) {
      this.sesscount = sesscount;
      return this;
    }

    public OracleDataDTOBuilder logonsCumulative(String logonsCumulative) {
      this.logonsCumulative = logonsCumulative;
      return this;
    }

    public OracleDataDTOBuilder dbBlockGets(String dbBlockGets) {
      this.dbBlockGets = dbBlockGets;
      return this;
    }

    public OracleDataDTOBuilder physicalReads(String physicalReads) {
      this.physicalReads = physicalReads;
      return this;
    }

    public OracleDataDTOBuilder physicalWrites(String physicalWrites) {
      this.physicalWrites = physicalWrites;
      return this;
    }

    public OracleDataDTOBuilder executeCount(String executeCount) {
      this.executeCount = executeCount;
      return this;
    }

    public OracleDataDTOBuilder userCommits(String userCommits) {
      this.userCommits = userCommits;
      return this;
    }

    public OracleDataDTOBuilder redoSize(String redoSize) {
      this.redoSize = redoSize;
      return this;
    }

    public OracleDataDTOBuilder parseCountHard(String parseCountHard) {
      this.parseCountHard = parseCountHard;
      return this;
    }

    public OracleDataDTOBuilder owner(String owner) {
      this.owner = owner;
      return this;
    }

    public OracleDataDTOBuilder segmentName(String segmentName) {
      this.segmentName = segmentName;
      return this;
    }

    public OracleDataDTOBuilder countPartitionName(String countPartitionName) {
      this.countPartitionName = countPartitionName;
      return this;
    }

    public OracleDataDTOBuilder sizeTable(String sizeTable) {
      this.sizeTable = sizeTable;
      return this;
    }

    public OracleDataDTOBuilder sizelob(String sizelob) {
      this.sizelob = sizelob;
      return this;
    }

    public OracleDataDTOBuilder sizeIndex(String sizeIndex) {
      this.sizeIndex = sizeIndex;
      return this;
    }

    public OracleDataDTOBuilder indexCount(String indexCount) {
      this.indexCount = indexCount;
      return this;
    }

    public OracleDataDTOBuilder sumTotal(String sumTotal) {
      this.sumTotal = sumTotal;
      return this;
    }

    /**
     * Passes the 29 values in the constructor's parameter order. They are all Strings, so the
     * compiler cannot catch a mismatched position, and this list must be changed whenever the
     * constructor's parameter list changes.
     */
    public OracleDataDTO build() {
      return new OracleDataDTO(
          ecology,
          cnt,
          num,
          used,
          idle,
          userpr,
          name,
          oracleName,
          quota,
          usedPercent,
          reclatmable,
          connNum,
          sesscount,
          logonsCumulative,
          dbBlockGets,
          physicalReads,
          physicalWrites,
          executeCount,
          userCommits,
          redoSize,
          parseCountHard,
          owner,
          segmentName,
          countPartitionName,
          sizeTable,
          sizelob,
          sizeIndex,
          indexCount,
          sumTotal);
    }

    /**
     * Reads the builder's own fields directly rather than a built object, so it shows the values
     * the next build() would use. The prefix names the nested class so this output can be told
     * apart from the DTO's own toString.
     */
    @Override
    public String toString() {
      return "OracleDataDTO.OracleDataDTOBuilder(ecology="
          + this.ecology
          + ", cnt="
          + this.cnt
          + ", num="
          + this.num
          + ", used="
          + this.used
          + ", idle="
          + this.idle
          + ", userpr="
          + this.userpr
          + ", name="
          + this.name
          + ", oracleName="
          + this.oracleName
          + ", quota="
          + this.quota
          + ", usedPercent="
          + this.usedPercent
          + ", reclatmable="
          + this.reclatmable
          + ", connNum="
          + this.connNum
          + ", sesscount="
          + this.sesscount
          + ", logonsCumulative="
          + this.logonsCumulative
          + ", dbBlockGets="
          + this.dbBlockGets
          + ", physicalReads="
          + this.physicalReads
          + ", physicalWrites="
          + this.physicalWrites
          + ", executeCount="
          + this.executeCount
          + ", userCommits="
          + this.userCommits
          + ", redoSize="
          + this.redoSize
          + ", parseCountHard="
          + this.parseCountHard
          + ", owner="
          + this.owner
          + ", segmentName="
          + this.segmentName
          + ", countPartitionName="
          + this.countPartitionName
          + ", sizeTable="
          + this.sizeTable
          + ", sizelob="
          + this.sizelob
          + ", sizeIndex="
          + this.sizeIndex
          + ", indexCount="
          + this.indexCount
          + ", sumTotal="
          + this.sumTotal
          + ")";
    }
  }
}
