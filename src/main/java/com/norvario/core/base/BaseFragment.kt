/*
 * Base for screens hosted by CoordinatorActivity: onCreateView unpacks the OCVArgs stored under
 * "args" first, then calls setLayoutID and inflates that layout, and onViewCreated hands over to
 * onViewInflated. OCVFragment adds click handling.
 */
package com.norvario.core.base

import android.os.Bundle
import android.view.*
import androidx.fragment.app.Fragment
import com.norvario.core.utility.OCVArgs

abstract class BaseFragment : Fragment() {

    lateinit var mAct: CoordinatorActivity
    var layoutID = 0
    @JvmField var arguments = OCVArgs()
    var savedInstanceState: Bundle? = null
    var usesToolbar = false
    var analyticsId = ""

    fun setCoordinatorAct(activity: CoordinatorActivity) { mAct = activity }

    abstract fun setLayoutID()

    abstract fun onViewInflated()

    fun findViewById(id: Int): View = requireView().findViewById<View>(id)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.savedInstanceState = savedInstanceState
        // requireArguments throws if no Bundle was set, so fragments must be built through their
        // newInstance.
        arguments = requireArguments().getSerializable("args") as OCVArgs
        setLayoutID()
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = onViewInflated()
}

abstract class OCVFragment : BaseFragment(), View.OnClickListener
