// Stand-in for the business platform: the answer of a platform API call, with its data.
package kd.bos.entity.api;

public class ApiResult {

    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setData(data);
        return result;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
