package weaver.monitor.controller;

import java.util.List;

import weaver.monitor.model.HttpResponse;

/**
 * Builds the JSON answers of the controllers.
 */
public class BaseController {

    protected HttpResponse<String> successed(String message) {
        return HttpResponse.createInstance(message);
    }

    protected <T> HttpResponse<List<T>> successed(List<T> data) {
        HttpResponse<List<T>> response = new HttpResponse<>();
        response.setData(data);
        return response;
    }

    protected HttpResponse<String> failed(String message) {
        HttpResponse<String> response = HttpResponse.createInstance(message);
        response.setSuccess(false);
        return response;
    }
}
