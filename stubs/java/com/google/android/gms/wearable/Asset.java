// Stand-in for the Play services client class Asset (a binary blob attached to a Wearable data
// item), written for this project.
package com.google.android.gms.wearable;

/**
 * Test hook: createFromBytes makes the asset a watch attaches (DataMap.putAsset); its bytes are
 * read back through Wearable.DataApi.getFdForAsset.
 */
public class Asset {
    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("asset data must not be null");
        }
        return new Asset(data.clone());
    }

    byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "Asset{" + mData.length + " bytes}";
    }
}
