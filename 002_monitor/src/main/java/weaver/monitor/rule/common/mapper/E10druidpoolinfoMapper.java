/*
 * MyBatis mapper over the connection-pool samples in e10druidpoolinfo. One pair of queries picks
 * the top servers by ActiveCount/MaxActive at a single sample time. The other pair loads those
 * servers' samples for the last N hours, joined to server_info for name and URL. Each pair has a
 * MySQL form and an H2 form because their date arithmetic differs. The two top-server forms also
 * choose their sample time differently.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.E10druidpoolinfo;
import weaver.monitor.vo.input.DBTimeTopIptVO;

public interface E10druidpoolinfoMapper extends BaseMapper<E10druidpoolinfo> {


    /**
     * Returns the given servers' samples newer than now minus time hours, oldest first; for
     * example, time=24 keeps the last day. serverIds must not be empty, because it fills the IN
     * list. Servers with no server_info row still appear, with a null name and URL.
     */
    @Select({"<script>"
            ,"SELECT " +
            " a.ActiveCount as activeCount,a.MaxActive as maxActive,a.INFO_TIME,a.ActiveCount,a.InitialSize,a.MaxActive,a.SERVERID,b.server_name as serverName,b.server_url as serverUrl " +
            "FROM e10druidpoolinfo a left join server_info b on a.SERVERID =b.id \n" +
            "where a.INFO_TIME > (select date_sub(now(), interval #{dbTimeTopIptVO.time} hour)) \n" +
            " AND a.SERVERID in " +
            "<foreach collection='serverIds' item='serverId' index='index' open='(' close=')' separator=','> " +
            " #{serverId} " +
            "</foreach> " +
            " ORDER BY " +
            "INFO_TIME "

            ,"</script>"})
    List<E10druidpoolinfo> selecteInfoByMysql(@Param("dbTimeTopIptVO") DBTimeTopIptVO dbTimeTopIptVO, @Param("serverIds")List<String> serverIds);

    /**
     * Reads INFO_TIME from the 10 most recent rows and keeps the earliest of those values. It then
     * returns up to topNum server ids sampled at that time, highest ActiveCount/MaxActive first.
     * For example, with 4 servers per sample, the 10 latest rows span the 3 latest times, so the
     * third latest time is ranked.
     */
    @Select(" select t.SERVERID  from" +
            " (select " +
            " SERVERID " +
            " from e10druidpoolinfo " +
            " where INFO_TIME =  " +
            " ( select " +
            " INFO_TIME from  (" +
            " SELECT " +
            "INFO_TIME " +
            "FROM " +
            "e10druidpoolinfo " +
            "ORDER BY " +
            "INFO_TIME DESC LIMIT 10" +
            " ) a order by a.INFO_TIME  limit 1 ) order by  ActiveCount/MaxActive desc limit #{dbTimeTopIptVO.topNum} " +
            ") as t ")
    List<String> selecteServeridByMysql(@Param("dbTimeTopIptVO") DBTimeTopIptVO dbTimeTopIptVO);

    /**
     * H2 form of the window query. It subtracts the hours with now() minus an hour interval
     * instead of date_sub; the filter, join and ordering are the same.
     */
    @Select({"<script>"
            ,"SELECT " +
            " a.ActiveCount as activeCount,a.MaxActive as maxActive,a.INFO_TIME,a.ActiveCount,a.InitialSize,a.MaxActive,a.SERVERID,b.server_name as serverName,b.server_url as serverUrl " +
            "FROM e10druidpoolinfo a left join server_info b on a.SERVERID =b.id \n" +
            "where a.INFO_TIME > ( select now() -#{dbTimeTopIptVO.time} hour) \n" +
            " AND a.SERVERID in " +
            "<foreach collection='serverIds' item='serverId' index='index' open='(' close=')' separator=','> " +
            " #{serverId} " +
            "</foreach> " +
            " ORDER BY " +
            "INFO_TIME "

            ,"</script>"})
    List<E10druidpoolinfo> selecteInfoByH2(@Param("dbTimeTopIptVO")DBTimeTopIptVO dbTimeTopIptVO, @Param("serverIds")List<String> serverIds);

    /**
     * H2 form of the top-server query. It ranks at the single latest INFO_TIME instead of the
     * earliest of the ten most recent rows, so it can pick a time the MySQL form does not.
     */
    @Select("select t.SERVERID  from" +
            " (select " +
            " SERVERID " +
            " from e10druidpoolinfo " +
            " where INFO_TIME =  " +
            " (select INFO_TIME from e10druidpoolinfo order by INFO_TIME desc  limit 1) order by  ActiveCount/MaxActive desc limit #{dbTimeTopIptVO.topNum} ) as t")
    List<String> selectInfoForServeridByH2(@Param("dbTimeTopIptVO") DBTimeTopIptVO dbTimeTopIptVO);

}
