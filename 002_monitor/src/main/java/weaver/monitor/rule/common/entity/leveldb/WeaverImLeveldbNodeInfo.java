/*
 * Maps one row of the weaver_im_leveldb_node_info table to a MyBatis-Plus entity, with Lombok
 * generating the accessors, builder and both constructors. The compare method tells whether two
 * node records describe the same placement and master/slave addresses, regardless of their ids,
 * timestamps or enable flag.
 */
package weaver.monitor.rule.common.entity.leveldb;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@TableName("weaver_im_leveldb_node_info")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbNodeInfo {
  /**
   * With ASSIGN_ID, MyBatis-Plus generates the key itself on insert rather than relying on a
   * database sequence.
   */
  @TableId(value = "id", type = IdType.ASSIGN_ID)
  private Long id;
  private String serverId;
  private String machineId;
  private String nodeType;
  private Integer machineOrder;
  /**
   * Not a table column, so it is never written by inserts or filled by selects and stays null
   * unless set in code.
   */
  @TableField(exist = false)
  private String leveldbPath;
  private String masterIp;
  private Integer masterPort;
  private Integer masterSport;
  private String slaveIp;
  private Integer slavePort;
  private String slaveServerId;
  private Integer nodeId;
  @TableField(value="create_time", fill = FieldFill.INSERT)
  private Date createTime;
  /**
   * Filled on both insert and update, while createTime is filled only on insert.
   */
  @TableField(value="update_time", fill = FieldFill.INSERT_UPDATE)
  private Date updateTime;
  private Integer enable;

  /**
   * Compares the node's placement and address fields with another node, ignoring id, path,
   * slave server id, node id, timestamps and the enable flag.
   */
  public boolean compare(WeaverImLeveldbNodeInfo weaverImLeveldbNodeInfo) {
    // Integer fields go through String.valueOf, so two nulls both become "null" and match, but
    // null against 5 gives "null" versus "5" and fails. StringUtils.equals likewise treats two
    // null strings as equal. The argument itself must not be null.
    if (StringUtils.equals(this.getServerId(), weaverImLeveldbNodeInfo.getServerId())
        && StringUtils.equals(this.getMachineId(), weaverImLeveldbNodeInfo.getMachineId())
        && StringUtils.equals(this.getNodeType(), weaverImLeveldbNodeInfo.getNodeType())
        && StringUtils.equals(String.valueOf(this.getMachineOrder()),String.valueOf(weaverImLeveldbNodeInfo.getMachineOrder()))
        && StringUtils.equals(this.getMasterIp(), weaverImLeveldbNodeInfo.getMasterIp())
        && StringUtils.equals(String.valueOf(this.getMasterPort()),  String.valueOf(weaverImLeveldbNodeInfo.getMasterPort()))
        && StringUtils.equals(String.valueOf(this.getMasterSport()), String.valueOf(weaverImLeveldbNodeInfo.getMasterSport()))
        && StringUtils.equals(this.getSlaveIp(), weaverImLeveldbNodeInfo.getSlaveIp())
        && StringUtils.equals(String.valueOf(this.getSlavePort()), String.valueOf(weaverImLeveldbNodeInfo.getSlavePort()))
    ) {
      return true;
    }
    return false;
  }
}
