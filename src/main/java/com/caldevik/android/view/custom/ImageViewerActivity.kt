/*
 * Shows a swipeable full-screen gallery of image URLs passed in through its launch intent.
 * newIntent packs the list and the selected entry into extras. When the list extra is present,
 * onCreate reads both back, attaches a pager adapter and jumps to the selected entry. The adapter
 * builds one page fragment per URL and passes the URL through fragment arguments, and each page
 * loads it with Glide into a zoomable view. When the list extra is absent, the activity shows a
 * toast and finishes.
 */
package com.caldevik.android.view.custom

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.jsibbold.zoomage.ZoomageView
import com.caldevik.android.R
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseActivity

class ImageViewerActivity : BaseActivity(){
    /**
     * onCreate replaces this with the intent's list before the adapter is first used.
     */
    var listImages: ArrayList<String> = ArrayList()
    var image: String = ""

    /**
     * Because it is lazy, the adapter is first created inside initView, after listImages already
     * holds the intent's list.
     */
    private val pagerAdapter: ScreenSlidePagerAdapter by lazy {
        ScreenSlidePagerAdapter(supportFragmentManager, listImages)

    }

    private fun initView() {

        pagerAdapter.imagesList = listImages
        findViewById<ViewPager>(R.id.pager_images).adapter = pagerAdapter

        // indexOf returns the first match, so with duplicate URLs the pager starts at the earliest
        // copy, and it returns -1 when the selected URL is not in the list.
        findViewById<ViewPager>(R.id.pager_images).currentItem = listImages.indexOf(image)
    }

    /**
     * The state pager adapter asks getItem for a page only when it is needed and keeps saved state
     * for pages that leave the screen.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager, var imagesList: ArrayList<String>) :
            FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return imagesList.size
        }

        override fun getItem(position: Int): Fragment {
            return ScreenSlidePageFragment.newInstance(imagesList[position])
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_image_viewer)
        if (intent.hasExtra(EXTRA_LIST_IMAGES)) {

            image = intent.getStringExtra(EXTRA_IMAGE)
            listImages = intent.getStringArrayListExtra(EXTRA_LIST_IMAGES)
            initView()
        } else {

            Toast.makeText(this, "Does not contain any image string list", Toast.LENGTH_SHORT).show()
            finish()
        }

        // This runs on both branches, because finish() above does not stop the rest of onCreate.
        findViewById<ImageView>(R.id.image_close).setOnClickListener{ _ ->
            finish()
        }

    }

    companion object {
        const val EXTRA_LIST_IMAGES = "extra_list_image"
        const val EXTRA_IMAGE = "extra_image"
        private var TAG = "ImageViewerActivity"
        const val EXTRA_IMAGE_FILE = "extra_image_file"
        /**
         * The keys must match what onCreate reads: the list under EXTRA_LIST_IMAGES and the
         * starting URL under EXTRA_IMAGE.
         */
        fun newIntent(context: Context, listImages: ArrayList<String>, selectImage: String): Intent {
            return Intent(context, ImageViewerActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_LIST_IMAGES, listImages)
                putExtra(EXTRA_IMAGE, selectImage)
            }
        }

         class ScreenSlidePageFragment: Fragment() {

            override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
            ): View? {
                return inflater.inflate(R.layout.fragment_image, container, false)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                arguments?.run {
                    val imageUrl =  getString(EXTRA_IMAGE_FILE)

                    // Passing the fragment to Glide ties the request to the fragment's lifecycle.
                    Glide
                        .with(this@ScreenSlidePageFragment)
                        .load(imageUrl)
                        .into(requireView().findViewById<ZoomageView>(R.id.image_slider))
                }
            }
            companion object {
                /**
                 * Factory method for this fragment class. Constructs a new fragment showing the given image.
                 */
                fun newInstance(imageUrl: String): ScreenSlidePageFragment {
                    // Keeping the URL in arguments lets it survive when the framework recreates
                    // the fragment.
                    return ScreenSlidePageFragment().apply {
                        arguments = Bundle().apply {
                            putString(ImageViewerActivity.EXTRA_IMAGE_FILE, imageUrl)
                        }
                    }
                }
            }
        }
    }
}
