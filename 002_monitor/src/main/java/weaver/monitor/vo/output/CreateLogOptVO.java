/*
 * Output type with no fields or Lombok annotations, offering only the implicit default
 * constructor.
 */
package weaver.monitor.vo.output;

public class CreateLogOptVO {
}
