package weaver.monitor.bean;

import java.util.List;

import lombok.Data;

/**
 * One page of a query result: the rows of the page, their count, the page number and size, the
 * number of pages and the total number of rows.
 */
@Data
public class PageInfo<T> {

    private List<T> content;
    private Integer elementTotalSize;
    private Integer page;
    private Integer size;
    private Integer totalPage;
    private Integer totalSize;
}
