/*
 * Response whose only own field maps the JSON key "input" to ExecAPDUsInputData.
 */
package sk.telvotec.core.data.network.response;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.core.data.network.base.BaseResponse;
import sk.telvotec.core.data.network.response.data.ExecAPDUsInputData;

public final class ExecAPDUsResponse extends BaseResponse {

    /**
     * Starts as a fresh instance, which Gson leaves in place when the JSON has no "input" key.
     */
    @SerializedName("input") @NotNull public final ExecAPDUsInputData input = new ExecAPDUsInputData();

    @NotNull
    public final ExecAPDUsInputData getInput() {
        return this.input;
    }
}
