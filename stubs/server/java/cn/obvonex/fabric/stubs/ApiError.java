// Stand-in for the warehouse server the app talks to (data/remote/ApiService.kt): an error answer.
// httpStatus 200 with a non-200 code is a business failure the app shows from "msg";
// 401/404/405 are real HTTP statuses (auth failure, unknown path, wrong method).
package cn.obvonex.fabric.stubs;

final class ApiError extends RuntimeException {
    final int httpStatus;
    final int code;

    ApiError(int httpStatus, int code, String msg) {
        super(msg);
        this.httpStatus = httpStatus;
        this.code = code;
    }

    /** Business failure: HTTP 200, {"code": code, "msg": msg}. */
    static ApiError fail(int code, String msg) {
        return new ApiError(200, code, msg);
    }

    static ApiError badRequest(String msg) {
        return fail(400, msg);
    }

    static ApiError notFound(String msg) {
        return fail(404, msg);
    }

    static ApiError unauthorized(String msg) {
        return new ApiError(401, 401, msg);
    }
}
