/*
 * Checks SOA responses against the single SOA_SUCCESS code, and builds SoaResponse and
 * HttpResponse values. isSuccess is the base check. hasError, threwExceptionIfError and
 * getResponseVo build on it; getResponseVo returns the payload or throws BaseException with the
 * response's own code and message.
 */
package weaver.monitor.util;

import java.util.Objects;

import weaver.monitor.model.BaseError;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.model.SoaResponse;

/**
 * soa响应工具，统一soa响应处理
 */
public final class SoaResponseUtils {

    private SoaResponseUtils () {}

    /**
     * soa调用接口是否成功
     * @param response soa接口调用返回值
     * @param <T> soa正确响应类型
     * @param <Err> soa错误响应类型
     * @return boolean
     */
    public static <T, Err> boolean isSuccess(SoaResponse<T, Err> response) {
        // A null response counts as not successful. Unlike ResponseUtil, only the code of
        // SOA_SUCCESS is accepted.
        return Objects.isNull(response) ?
                Boolean.FALSE :
                MonitorResponseCode.SOA_SUCCESS.getCode().equals(response.getReturnCode());
    }

    /**
     * soa调用接口是否失败
     * @param response soa接口调用返回值
     * @param <T> soa正确响应类型
     * @param <Err> soa错误响应类型
     * @return boolean
     */
    public static <T, Err> boolean hasError(SoaResponse<T, Err> response) {
        return !isSuccess(response);
    }

    /**
     * soa调用接口未成功自动抛出BaseException
     * @param response soa接口调用返回值
     * @param <T> soa正确响应类型
     * @param <Err> soa错误响应类型
     */
    public static <T, Err> void threwExceptionIfError(SoaResponse<T, Err> response) {
        if (hasError(response)) {
            throw new BaseException(response.getReturnCode(), response.getReturnMsg());
        }
    }

    /**
     * soa调用接口返回值获取vo, 若果未成功自动抛出BaseException
     * @param response soa接口调用返回值
     * @param <T> soa正确响应类型
     * @param <Err> soa错误响应类型
     * @return 返回值
     */
    public static <T, Err> T getResponseVo(SoaResponse<T, Err> response) {
        // The null check comes first, so a null response fails with this message before the error
        // check reads it.
        if (Objects.isNull(response)) throw new NullPointerException("response must be not null");
        threwExceptionIfError(response);
        return response.getResponseVo();
    }


    /**
     * Only the payload is set. The return code is whatever SoaResponse starts with, so the result
     * of isSuccess on this response depends on that value.
     */
    public static <T, Err> SoaResponse<T, Err> success(T data) {
        SoaResponse<T, Err> result = new SoaResponse<>();
        result.setResponseVo(data);
        return result;
    }

    public static <T, Err> SoaResponse<T, Err> error(String errorCode, String errorMsg) {
        SoaResponse<T, Err> result = new SoaResponse<>();
        result.setReturnCode(errorCode);
        result.setReturnMsg(errorMsg);
        return result;
    }

    public static <T, Err> SoaResponse<T, Err> error(BaseException ex) {
        SoaResponse<T, Err> result = new SoaResponse<>();
        result.setReturnCode(ex.getCode());
        result.setReturnMsg(ex.getMessage());
        return result;
    }

    public static <T, Err> SoaResponse<T, Err> error(BaseError errorCode) {
        SoaResponse<T, Err> result = new SoaResponse<>();
        result.setReturnCode(errorCode.getCode());
        result.setReturnMsg(errorCode.getMessage());
        return result;
    }

    /**
     * Sets only the code and the data. The success and apiSucc flags are left as HttpResponse sets
     * them, and the message is not passed through gjhStringBuilder the way ResponseUtil does.
     */
    public static <T> HttpResponse<T> fail(String code, String message) {
        HttpResponse<T> httpResponse = new HttpResponse<>();
        httpResponse.setCode(code);
        httpResponse.setData((T) message);
        return httpResponse;
    }

    public static <T> HttpResponse<T> fail() {
        // Uses the same SYSTEM code as ResponseUtil.fail(), but with a fixed text in place of the
        // enum's message.
        return fail(MonitorResponseCode.SYSTEM.getCode(), "系统异常");
    }

}
