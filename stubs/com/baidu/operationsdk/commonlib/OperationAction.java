// Stand-in for the operation SDK's OperationAction enum: the actions a message to the cloud device
// carries. Not the real SDK.
package com.baidu.operationsdk.commonlib;

public enum OperationAction {
    CLIENT_AUTH,
    CLOUD_LOGIN,
    CUSTOM_DATA,
    APP_NOTIFY
}
