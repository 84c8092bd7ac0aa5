/*
 * Shows the user's prescriptions in a swipe-to-refresh list backed by BaseAdapter. onCreateView
 * builds a presenter from the host activity, wires the RecyclerView, attaches itself as the
 * presenter's view and starts a fetch. The presenter answers through the PrescriptionMvpView
 * callbacks, which fill the adapter or show the empty view. onEmpty, onError, onLoadPrescriptions
 * and onLoadSavedPrescription each turn off the refresh spinner. Tapping a prescription opens its
 * details as a child fragment, and onDestroyView ends the link to the presenter.
 */
package com.caldevik.android.view.prescription

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.RecyclerItemClickListener
import com.caldevik.android.view.base.BaseAdapter
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.prescription_details.PrescriptionDetailsFragment
import com.caldevik.android.view.widget.RecyclerViewMargin

class PrescriptionFragment : BaseFragment(),
        SwipeRefreshLayout.OnRefreshListener,
        RecyclerItemClickListener.OnItemClickListener,
        PrescriptionMvpView {
    /**
     * Null when no activity is available in onCreateView; every later call goes through ?., so no
     * fetch is made in that case.
     */
    private var prescriptionPresenter: PrescriptionPresenter? = null
    /**
     * getItemByPosition returns an untyped item, hence the type check in onItemClick.
     */
    private var mAdapter: BaseAdapter = BaseAdapter()

    private val TAG = PrescriptionFragment::class.java.simpleName

    companion object {
        fun newInstance(): PrescriptionFragment {
            return PrescriptionFragment()
        }
    }

    private fun fetchPrescription() {
        // Redraws what the adapter already holds; new data arrives later through
        // onLoadPrescriptions, onEmpty or onError.
        mAdapter.notifyDataSetChanged()
        prescriptionPresenter?.fetchPrescriptions()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_prescription, container, false)
        // The activity is the Context the presenter needs to open its database.
        prescriptionPresenter = if (activity != null) PrescriptionPresenter(activity!!) else null

        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recyleview_prescription)
        recyclerView?.setHasFixedSize(true)
        val itemDecorationMargin = RecyclerViewMargin(8, 0)
        recyclerView?.addItemDecoration(itemDecorationMargin)
        val layoutManager = LinearLayoutManager(activity)

        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = mAdapter
        // Taps arrive at onItemClick and long presses at onLongItemClick, which ignores them.
        recyclerView?.addOnItemTouchListener(RecyclerItemClickListener(context,
                recyclerView, this))

        prescriptionPresenter?.attachView(this)
        fetchPrescription()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onCreateView. Detaching also disposes the presenter's pending
        // requests.
        prescriptionPresenter?.detachView()
    }

    override fun onEmpty() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        showEmptyView(view, R.drawable.ic_medicine_empty, R.string.empty_prescription)
    }

    override fun onError(errorStringResource: Int) {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        // Only logs, so the list keeps whatever it showed before and errorStringResource is not
        // displayed.
        Log.e(TAG, "failed to load prescriptions")
    }

    override fun onItemClick(view: View, position: Int) {
        // Only a Prescription item opens details; any other item type falls through the when and
        // does nothing.
        when (val item = mAdapter.getItemByPosition(position)) {
            is Prescription -> {
                addChildFragment(PrescriptionDetailsFragment.newInstance(item))
            }
        }
    }

    /**
     * Single-prescription results from the presenter's queue-token and task-id lookups are ignored
     * here.
     */
    override fun onLoadPrescription(prescription: Prescription?) {}

    override fun onLoadPrescriptions(prescriptions: List<Prescription>) {
        // Items with no medication are dropped here, after the presenter's emptiness check, so a
        // list where every item is dropped shows the empty view here.
        val filteredPrescriptions = prescriptions.filter { it.medication.isNotEmpty() }
        // For three prescriptions where one has no medication, two are added; if all three have
        // none, onEmpty runs and the adapter keeps its old contents.
        if (filteredPrescriptions.isEmpty()) return onEmpty()
        hideEmptyView(view)
        mAdapter.addHeader(CaldeVikApplication.instance.getString(R.string.prescription), null, "header_default")
        mAdapter.clear()
        mAdapter.addAll(filteredPrescriptions)
        mAdapter.notifyDataSetChanged()
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Fed from the local database by fetchSavedPrescription, and unlike onLoadPrescriptions it
     * shows every entry without the medication filter.
     */
    override fun onLoadSavedPrescription(prescriptions: List<Prescription>) {
        hideEmptyView(view)
        mAdapter.addHeader(resources.getString(R.string.prescription), null, "header_default")
        mAdapter.clear()
        mAdapter.addAll(prescriptions)
        mAdapter.notifyDataSetChanged()
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        Log.e(TAG, "onLoadSavedPrescription: Saved! $prescriptions")
    }

    override fun onLongItemClick(view: View?, position: Int) {}

    /**
     * The swipe gesture and onRequestRefresh both run the same fetch.
     */
    override fun onRefresh() {
        fetchPrescription()
    }

    override fun onRequestRefresh() {
        fetchPrescription()
    }

    override fun onSavePrescription(prescription: Prescription) {
        Log.e(TAG, "onSavePrescription: Saved! $prescription")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set here because getView() only returns the root view once onCreateView has returned it.
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
    }

}
