/*
 * Result codes for RequestResult, using the same numbers as HTTP statuses 200, 404 and 500.
 */
package cn.obdevik.common.vo;

/**
 * 状态码
 */
public interface StateCodeConst {
    int SUCCESS = 200;
    int NOT_FOUND = 404;
    int ERROR = 500;
}
