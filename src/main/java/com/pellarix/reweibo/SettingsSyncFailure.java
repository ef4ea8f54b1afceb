/*
 * Builds the user-facing Chinese text shown when a settings save was not synced to the module. It
 * names the setting by title and key, then adds an explanation chosen from the error's cause
 * chain.
 */
package com.pellarix.reweibo;

import java.util.Locale;

final class SettingsSyncFailure {
    static String message(String key, Throwable error) {
        return "未能同步设置：" + ModuleSettings.titleFor(key) + "（" + key + "）。\n\n"
                + explain(error)
                + "\n\n本次选择已写入微博本地副本，但模块端可能仅部分更新，尚未完成同步。请保留当前选择并重试；不要将此提示视为保存成功。";
    }

    static String explain(Throwable error) {
        // The first SecurityException, or the first message containing "unknown uri" or "failed to
        // find provider" in any case, wins. Otherwise generic text names the outer error's simple
        // class. A null error skips the loop and uses a fixed phrase.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SecurityException) {
                return "模块设置服务拒绝了访问。请确认微博轻享版与 ReWeibo 位于同一用户/应用分身空间，并检查应用隔离或权限规则，再重新保存。";
            }
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("unknown uri")
                        || lower.contains("failed to find provider")) {
                return "微博轻享版无法访问 ReWeibo 设置服务。"
                        + "若使用 HMA/应用隐藏，请仅将 ReWeibo 设为对微博轻享版可见；"
                        + "同时确认模块已安装且与微博位于同一用户/分身空间。"
                        + "修正后重启微博并重新保存，无需关闭全部隐藏规则或清除数据。";
            }
            }
        }
        return "模块设置服务写入失败，请确认 ReWeibo 已安装且可正常打开，再重试保存。"
                + "若仍失败，请附上发生时间与日志。错误类型："
                + (error == null ? "服务未确认写入" : error.getClass().getSimpleName());
    }
}
