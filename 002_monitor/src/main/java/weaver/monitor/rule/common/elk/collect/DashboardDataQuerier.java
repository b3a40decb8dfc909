package weaver.monitor.rule.common.elk.collect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpHost;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * The dashboard's charts from the log indices in Elasticsearch (filebeat-sys-http-*,
 * filebeat-sys-dubbo-provider-*, filebeat-sys-dubbo-consumer-*, filebeat-sys-sql-*), found through
 * the around_server row of type "elasticsearch". Documents carry "@timestamp", "serverName" and the
 * measured field ("responseTime", "sqlTime"); http documents also "api". A chart answers
 * {"xset": [times], "data": [{"name": ..., "values": {time: value}}]}.
 */
public class DashboardDataQuerier {

    private static final DashboardDataQuerier instance = new DashboardDataQuerier();

    private static final String HTTP = "filebeat-sys-http-";
    private static final String DUBBO_PROVIDER = "filebeat-sys-dubbo-provider-";
    private static final String DUBBO_CONSUMER = "filebeat-sys-dubbo-consumer-";
    private static final String TIME = "@timestamp";
    private static final String SERVER = "serverName";
    private static final String RESPONSE_TIME = "responseTime";

    private DashboardDataQuerier() {
    }

    public static DashboardDataQuerier getInstance() {
        return instance;
    }

    public Map<String, Object> httpAverageResponseTimeTop(Date start, Date end, Integer topNum, String interval, Date judgmentsStart, Date judgmentsEnd) throws IOException {
        return averageTop(HTTP, RESPONSE_TIME, start, end, topNum, interval, judgmentsStart, judgmentsEnd);
    }

    public Map<String, Object> dubboProviderAverageResponseTimeTop(Date start, Date end, Integer topNum, String interval, Date judgmentsStart, Date judgmentsEnd) throws IOException {
        return averageTop(DUBBO_PROVIDER, RESPONSE_TIME, start, end, topNum, interval, judgmentsStart, judgmentsEnd);
    }

    public Map<String, Object> dubboConsumerAverageResponseTimeTop(Date start, Date end, Integer topNum, String interval, Date judgmentsStart, Date judgmentsEnd) throws IOException {
        return averageTop(DUBBO_CONSUMER, RESPONSE_TIME, start, end, topNum, interval, judgmentsStart, judgmentsEnd);
    }

    /**
     * The topNum most called http apis from start to end: {api: count}.
     */
    public Map<String, Long> httpAccessCountTop(Date start, Date end, Integer topNum) throws IOException {
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(range(start, end))
                .aggregation(AggregationBuilders.terms("top").field("api").size(top(topNum)));
        Map<String, Long> rs = new LinkedHashMap<>();
        for (Terms.Bucket bucket : ((Terms) search(HTTP, source).getAggregations().get("top")).getBuckets()) {
            rs.put(bucket.getKeyAsString(), bucket.getDocCount());
        }
        return rs;
    }

    /**
     * Requests per interval of the topNum busiest services (ranked over the judgments range).
     */
    public Map<String, Object> httpQpiTop(Date start, Date end, Integer topNum, String interval, Date judgmentsStart, Date judgmentsEnd) throws IOException {
        List<String> servers = topServers(HTTP, null, judgmentsStart, judgmentsEnd, top(topNum), null);
        return histogram(HTTP, rangeOf(servers, start, end), null, interval);
    }

    public Map<String, Object> dubboQpiTop(Date start, Date end, Integer topNum, String interval) throws IOException {
        List<String> servers = topServers(DUBBO_PROVIDER, null, start, end, top(topNum), null);
        return histogram(DUBBO_PROVIDER, rangeOf(servers, start, end), null, interval);
    }

    /**
     * The query string naming the topNum services with the highest average field over the range,
     * e.g. serverName:("a" OR "b"); queryString, when given, narrows the ranking.
     */
    public String searchAvgResponseTimeTopNServer(Date start, Date end, int topNum, String api, String queryString, String field) throws IOException {
        List<String> servers = topServers(api, queryString, start, end, topNum, field);
        StringBuilder sb = new StringBuilder(SERVER).append(":(");
        for (int i = 0; i < servers.size(); i++) {
            sb.append(i > 0 ? " OR " : "").append('"').append(servers.get(i).replace("\"", "\\\"")).append('"');
        }
        return sb.append(')').toString();
    }

    /**
     * The average field per interval of the services the query string names.
     */
    public Map<String, Object> averageSqlTimeTop(Date start, Date end, String interval, Integer topNum, String api, String queryString, String field) throws IOException {
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(range(start, end));
        if (queryString != null && !queryString.endsWith(":()")) {
            query.filter(QueryBuilders.queryStringQuery(queryString));
        }
        return histogram(api, query, field, interval);
    }

    private Map<String, Object> averageTop(String api, String field, Date start, Date end, Integer topNum, String interval, Date judgmentsStart, Date judgmentsEnd) throws IOException {
        List<String> servers = topServers(api, null, judgmentsStart, judgmentsEnd, top(topNum), field);
        return histogram(api, rangeOf(servers, start, end), field, interval);
    }

    /**
     * The services with the most documents (field null) or the highest average field.
     */
    private List<String> topServers(String api, String queryString, Date start, Date end, int size, String field) throws IOException {
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(range(start, end));
        if (queryString != null) {
            query.filter(QueryBuilders.queryStringQuery(queryString));
        }
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(query);
        if (field == null) {
            source.aggregation(AggregationBuilders.terms("top").field(SERVER).size(size));
        } else {
            source.aggregation(AggregationBuilders.terms("top").field(SERVER).size(size).order(BucketOrder.aggregation("avg", false))
                    .subAggregation(AggregationBuilders.avg("avg").field(field)));
        }
        List<String> servers = new ArrayList<>();
        for (Terms.Bucket bucket : ((Terms) search(api, source).getAggregations().get("top")).getBuckets()) {
            servers.add(bucket.getKeyAsString());
        }
        return servers;
    }

    /**
     * Per service, per interval: the document count (field null) or the average field.
     */
    private Map<String, Object> histogram(String api, BoolQueryBuilder query, String field, String interval) throws IOException {
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(query);
        source.aggregation(AggregationBuilders.terms("servers").field(SERVER).size(100)
                .subAggregation(field == null
                        ? AggregationBuilders.dateHistogram("times").field(TIME).fixedInterval(new DateHistogramInterval(interval == null ? "1m" : interval))
                        : AggregationBuilders.dateHistogram("times").field(TIME).fixedInterval(new DateHistogramInterval(interval == null ? "1m" : interval))
                                .subAggregation(AggregationBuilders.avg("avg").field(field))));
        TreeSet<String> xset = new TreeSet<>();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Terms.Bucket server : ((Terms) search(api, source).getAggregations().get("servers")).getBuckets()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Histogram.Bucket time : ((Histogram) server.getAggregations().get("times")).getBuckets()) {
                xset.add(time.getKeyAsString());
                values.put(time.getKeyAsString(), field == null ? time.getDocCount() : ((Avg) time.getAggregations().get("avg")).getValue());
            }
            Map<String, Object> series = new LinkedHashMap<>();
            series.put("name", server.getKeyAsString());
            series.put("values", values);
            data.add(series);
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("xset", new ArrayList<>(xset));
        rs.put("data", data);
        return rs;
    }

    private static BoolQueryBuilder rangeOf(List<String> servers, Date start, Date end) {
        return QueryBuilders.boolQuery().filter(range(start, end)).filter(QueryBuilders.termsQuery(SERVER, servers));
    }

    private static org.elasticsearch.index.query.RangeQueryBuilder range(Date start, Date end) {
        return QueryBuilders.rangeQuery(TIME).gte(start.getTime()).lte(end.getTime()).format("epoch_millis");
    }

    private static int top(Integer topNum) {
        return topNum == null ? 5 : topNum;
    }

    private SearchResponse search(String api, SearchSourceBuilder source) throws IOException {
        List<ServerInfo> servers = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
        if (servers.isEmpty()) {
            throw new IOException("no elasticsearch server in around_server");
        }
        ServerInfo es = servers.get(0);
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(
                new HttpHost(es.getMachineInfo().getIp(), Integer.parseInt(es.getServerport()), "http")))) {
            return client.search(new SearchRequest(api + "*").source(source), RequestOptions.DEFAULT);
        }
    }
}
