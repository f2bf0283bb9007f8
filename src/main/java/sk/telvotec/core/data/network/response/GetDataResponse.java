/*
 * Maps the JSON keys "result" and "documentData" to ResultData and DocumentData; unlike the other
 * responses here, it does not extend BaseResponse. Both fields start as fresh instances, which
 * remain when a key is missing from the JSON.
 */
package sk.telvotec.core.data.network.response;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.core.data.network.response.data.DocumentData;
import sk.telvotec.core.data.network.response.data.ResultData;

public final class GetDataResponse {

    @SerializedName("result") @NotNull public final ResultData result = new ResultData();
    @SerializedName("documentData") @NotNull public final DocumentData documentData = new DocumentData();

    @NotNull
    public final DocumentData getDocumentData() {
        return this.documentData;
    }

    @NotNull
    public final ResultData getResult() {
        return this.result;
    }
}
