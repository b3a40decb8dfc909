/*
 * Turns SOA call results into values or exceptions, and builds failed HttpResponse objects.
 * isSucceed accepts the return code "0" or "000000". The soaResponseVo overloads return the
 * payload on success; otherwise they log the response and throw BaseException with the chosen code
 * and message. The fail builders differ in their code, their data and the apiSucc flag.
 */
package weaver.monitor.util;

import java.util.HashSet;

import org.elasticsearch.common.util.set.Sets;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.model.SoaResponse;

/**
 * 返回结果处理工具
 */
public final class ResponseUtil {


    private ResponseUtil () {}

    private static final HashSet<String> SUCCESS_CODES = Sets.newHashSet("0", "000000");

    public static boolean isSucceed(SoaResponse<?, ?> response) {
        return SUCCESS_CODES.contains(response.getReturnCode());
    }

    public static boolean isUnSucceed(SoaResponse<?, ?> response) {
        return !SUCCESS_CODES.contains(response.getReturnCode());
    }

    public static <T> T soaResponseVo(SoaResponse<T, ?> response) {
        return soaResponseVo(response, response.getReturnCode(), response.getReturnMsg());
    }

    public static <T> T soaResponseVo(SoaResponse<T, ?> response, String message) {
        return soaResponseVo(response, MonitorResponseCode.SYSTEM.getCode(), message);
    }

    /**
     * The two shorter overloads differ only in the code and message used: either the response's
     * own return code and message, or the SYSTEM code with a message from the caller.
     */
    public static <T> T soaResponseVo(SoaResponse<T, ?> response, String code, String message) {
        if (isSucceed(response)) {
            return response.getResponseVo();
        } else {
            LOGGER.warn("服务调用警告：{}", response.toString());
            throw new BaseException(code, message);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ResponseUtil.class);

    /**
     * The code comes from the caller and apiSucc stays true. A String payload is replaced by the
     * result of HttpResponse.gjhStringBuilder; any other payload is passed to getResponseGjh, and
     * data keeps the original object.
     */
    public static <T> HttpResponse<T> fail(String code, T temp) {
        HttpResponse<T> httpResponse = new HttpResponse<>();
        httpResponse.setData(temp);
        httpResponse.setSuccess(false);
        httpResponse.setApiSucc(true);
        httpResponse.setCode(code);
        if (temp == null) {
            return httpResponse;
        }
        try {
            if (temp instanceof String) {
                httpResponse.setData((T) HttpResponse.gjhStringBuilder((String) temp));
            } else HttpResponse.getResponseGjh(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    public static <T> HttpResponse<T> failMessage(String temp) {
        HttpResponse<T> httpResponse = new HttpResponse<>();
        // The code is fixed at "999", and a null message leaves data unset.
        httpResponse.setCode("999");
        httpResponse.setSuccess(false);
        httpResponse.setApiSucc(true);
        if (temp == null) {
            return httpResponse;
        }
        try {
            // temp is declared as a String, so this branch is always the one taken for a non-null
            // message.
            if (temp instanceof String) {
                httpResponse.setData((T) HttpResponse.gjhStringBuilder(temp));
            } else HttpResponse.getResponseGjh(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    /**
     * Unlike the coded fail, this method and failBaseError set apiSucc to false.
     */
    public static <T> HttpResponse<T> fail() {
        HttpResponse<T> httpResponse = new HttpResponse<>();
        httpResponse.setCode(MonitorResponseCode.SYSTEM.getCode());
        httpResponse.setData((T) MonitorResponseCode.SYSTEM.getMessage());
        httpResponse.setSuccess(false);
        httpResponse.setApiSucc(false);
        return httpResponse;
    }

    public static <T> HttpResponse<T> failBaseError(String code, String message) {
        HttpResponse<T> httpResponse = new HttpResponse<>();
        httpResponse.setCode(code);
        httpResponse.setData((T) HttpResponse.gjhStringBuilder(message));
        httpResponse.setSuccess(false);
        httpResponse.setApiSucc(false);
        return httpResponse;
    }

}
