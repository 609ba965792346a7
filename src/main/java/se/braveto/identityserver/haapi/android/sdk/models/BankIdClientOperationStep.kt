/*
 * Represents a step in which the client app must carry out a BankID operation, wrapping that
 * operation's model with the step's type, metadata, actions, links, messages and an optional
 * activation link. The URI to launch and the actions for continuing afterwards are read from the
 * model on each access. The step serializes to JSON through the shared representation JSON plus
 * the model. It round-trips through an Android Parcel, where writeToParcel and Creator must agree
 * on field order.
 */
package se.braveto.identityserver.haapi.android.sdk.models

import android.net.Uri
import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

import se.braveto.identityserver.haapi.android.sdk.models.actions.Action
import se.braveto.identityserver.haapi.android.sdk.models.actions.ClientOperationActionModel

class BankIdClientOperationStep(
    private val activationLink: Link?,
    val actionModel: ClientOperationActionModel.BankId,
    override val metadata: Metadata?,
    override val type: RepresentationType,
    override val actions: List<Action>,
    override val links: List<Link>,
    override val messages: List<UserMessage>
) : ClientOperationStep, HaapiRepresentation {

    override var properties: Properties? = null
        private set

    /**
     * Computed from actionModel on every read, so it always reflects the model given to the
     * constructor and is not stored separately.
     */
    val uriToLaunch: Uri
        get() = actionModel.uriToLaunch

    val continueActions: List<Action>
        get() = actionModel.continueActions

    /**
     * Only the shared fields and the action model are added; the activation link takes part in
     * equality and in the Parcel but does not appear in this JSON.
     */
    override fun toJsonObject(): JSONObject =
        super.toJsonObject()
            .put("actionModel", actionModel.toJsonObject())

    override fun toString(): String = this.toJsonString()

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BankIdClientOperationStep) return false

        if (this.activationLink != other.activationLink) return false
        if (this.actionModel != other.actionModel) return false
        if (this.metadata != other.metadata) return false
        if (this.type != other.type) return false
        if (this.actions != other.actions) return false
        if (this.links != other.links) return false
        if (this.messages != other.messages) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.activationLink.hashCode()
        result = 31 * result + this.actionModel.hashCode()
        result = 31 * result + this.metadata.hashCode()
        result = 31 * result + this.type.hashCode()
        result = 31 * result + this.actions.hashCode()
        result = 31 * result + this.links.hashCode()
        result = 31 * result + this.messages.hashCode()

        return result
    }

    /**
     * The order is the activation link flag and value, the model, the metadata flag and value, the
     * type name, then actions, links and messages, each as a count followed by its elements;
     * Creator reads them back in that sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (this.activationLink == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.activationLink.writeToParcel(parcel, flags)
        }
        this.actionModel.writeToParcel(parcel, flags)
        if (this.metadata == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            this.metadata.writeToParcel(parcel, flags)
        }
        // The enum is stored by its name, so reading it back with valueOf needs that name to still
        // exist in RepresentationType; an unknown name throws IllegalArgumentException.
        parcel.writeString(this.type.name)
        parcel.writeInt(this.actions.size)
        for (action in this.actions) {
            parcel.writeParcelable(action, flags)
        }
        parcel.writeInt(this.links.size)
        for (link in this.links) {
            link.writeToParcel(parcel, flags)
        }
        parcel.writeInt(this.messages.size)
        for (message in this.messages) {
            message.writeToParcel(parcel, flags)
        }
    }

    class Creator : Parcelable.Creator<BankIdClientOperationStep> {

        /**
         * Kotlin evaluates named arguments in the order they are written at the call site, so the
         * Parcel is read top to bottom even though each read sits inside an argument; reordering
         * these lines would put the reads out of step with the writes.
         */
        override fun createFromParcel(source: Parcel) =
            BankIdClientOperationStep(
                activationLink = if (source.readInt() == 0) null else Link.CREATOR.createFromParcel(source),
                actionModel = parcelableCreator<ClientOperationActionModel.BankId>().createFromParcel(source),
                metadata = if (source.readInt() == 0) null else Metadata.CREATOR.createFromParcel(source),
                type = RepresentationType.valueOf(source.readString()!!),
                actions = List(source.readInt()) {
                    // Runs once per counted action; the class loader resolves the concrete Action
                    // class recorded by writeParcelable, and !! rejects a null entry.
                    source.readParcelable(BankIdClientOperationStep::class.java.classLoader)!!
                },
                links = List(source.readInt()) { Link.CREATOR.createFromParcel(source) },
                messages = List(source.readInt()) { UserMessage.CREATOR.createFromParcel(source) }
            )

        override fun newArray(size: Int): Array<out BankIdClientOperationStep?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BankIdClientOperationStep> = Creator()
    }
}
