/*
 * Records one withdrawal request: channel, amount, approval state with approver and times, and the
 * payout's third-party flow id and message. checkStatus tracks the review and payment stages,
 * while withdrawStatus describes the payee account.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class WithdrawRecord implements Serializable {

    public String id;

    public String userId;

    public String userName;

    public String withdrawChannel; //提现渠道：PROFIT/分润：SHOP/shop供应链商户,//RIDER/骑手

    public String thirdFlowId; //流水号

    public double amount; //提现金额

    public String checkStatus;  //状态：审批中：AUDITING/审批拒绝：AUDITINGREJECTED/打款中：PAYMENTPROCESSING/打款失败：PATMENTFAIL/提现成功：WITHDRAWSUCCESS

    public String approveTime; //通过/拒绝时间

    public String checkMsg; //说明

    public String clerkUserId;//审批员ID

    public String clerkUserName;//审批员名称

    public String startTime;// 开始时间

    public String endTime;// 结束时间

    public String thirdMsg; //第三方消息

    public String withdrawStatus;//提现状态，收款人为空：RECEIVENULL/收款人可用：RECEIVEABLE/收款人不可用：RECEIVEDISABLED/到账时间提示：ACCOUNTTIMEENABLED
}
