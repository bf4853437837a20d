/*
 * Describes an image to upload. The @Transient thumb is left out of serialization and comes back
 * null.
 */
package com.quatanor.tsz.model

import android.graphics.Bitmap
import java.io.Serializable

/**
 * Class: [UploadImageModel]
 * Description: 上传图片的model
 */

class UploadImageModel : Serializable{
    var id: Int? = null
    @Transient
    var thumb: Bitmap? = null
    var path: String? = null
}
