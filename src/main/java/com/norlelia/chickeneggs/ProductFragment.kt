/*
 * Shows a category's active catalog products in a vertical list and loads them page by page from
 * the application's catalog repository. onViewCreated sets up the list, its spacing and a scroll
 * listener, then asks for page 1. When the user scrolls near the end, loadMore asks loadProducts
 * for the next page. loadProducts runs the repository call in lifecycleScope, then replaces or
 * extends two parallel lists: display rows from toProductUI and the raw catalog items. The scroll
 * listener and the loader share currentPage, isLoading and hasMorePages, which decide when another
 * page may be requested.
 */
package com.norlelia.chickeneggs

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norlelia.chickeneggs.data.api.CatalogProduct
import com.norlelia.chickeneggs.data.repository.CatalogResult
import com.norlelia.chickeneggs.utils.toInitialCaps

import kotlinx.coroutines.launch

class ProductFragment : Fragment() {

    /**
     * Kept in the same order as catalogProducts, one entry per item; both are cleared and filled
     * together.
     */
    private val products = mutableListOf<ProductUI>()
    private val catalogProducts = mutableListOf<CatalogProduct>()
    private lateinit var rvProducts: RecyclerView
    private lateinit var adapter: ProductAdapter
    private lateinit var progressProducts: ProgressBar
    private lateinit var tvEmptyProducts: TextView

    /**
     * Last page that loaded successfully, not the page currently being requested.
     */
    private var currentPage = 1
    private var totalItems = 0
    /**
     * Set before a request starts and cleared after any outcome, so repeated scroll events cannot
     * start overlapping requests.
     */
    private var isLoading = false
    private var hasMorePages = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_products, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvProducts = view.findViewById(R.id.rv_products)
        progressProducts = view.findViewById(R.id.progress_products)
        tvEmptyProducts = view.findViewById(R.id.tv_empty_products)
        rvProducts.layoutManager = LinearLayoutManager(requireContext())

        // Add explicit spacing between products (8dp)
        rvProducts.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildAdapterPosition(view)
                // The last item gets no bottom gap. With 20 items, positions 0 to 18 get the gap
                // and position 19 does not.
                if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
                    // Converts 8dp to pixels. At density 2.75 this gives 22 px.
                    val spacingInPx = (8 * resources.displayMetrics.density).toInt()
                    outRect.bottom = spacingInPx
                }
            }
        })

        // Starts with no catalog items; the first successful page load replaces this adapter.
        adapter = ProductAdapter(products, emptyList())
        rvProducts.adapter = adapter

        rvProducts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val total = layoutManager.itemCount
                // Loads the next page when one of the last three rows is visible. With 20 items,
                // this happens once lastVisible reaches 17.
                if (!isLoading && hasMorePages && total > 0 && lastVisible >= total - 3) {
                    loadMore()
                }
            }
        })

        loadProducts(page = 1, append = false)
    }

    private fun loadProducts(page: Int, append: Boolean) {
        // Returns without loading or touching isLoading when there is no category id, the
        // application is not NorleliaApp, or it has no repository.
        val cid = arguments?.getString(ARG_CATEGORY_ID) ?: return
        val app = requireActivity().application as? NorleliaApp ?: return
        val repo = app.catalogRepository ?: return

        // Only a first-page load shows the spinner; appended pages load without visible progress.
        if (!append) {
            progressProducts.visibility = View.VISIBLE
            tvEmptyProducts.visibility = View.GONE
        }

        isLoading = true
        lifecycleScope.launch {
            val result = repo.listProducts(
                categoryId = cid,
                status = "ACTIVE",
                page = page,
                limit = PAGE_SIZE
            )
            when (result) {
                is CatalogResult.Success -> {
                    val response = result.data
                    totalItems = response.total
                    // Counted only once the page is in, so a failed page is asked for again.
                    currentPage = page
                    val newProducts = response.items.map { it.toProductUI() }

                    if (!append) {
                        products.clear()
                        catalogProducts.clear()
                        progressProducts.visibility = View.GONE
                    }
                    products.addAll(newProducts)
                    catalogProducts.addAll(response.items)
                    // Appended rows go into the adapter in place, so the list keeps its scroll
                    // position; only a first-page load sets a new adapter.
                    if (append) {
                        // Notifies only the new tail. With 40 rows after adding 20, the inserted
                        // range starts at 20 and has 20 rows.
                        adapter.notifyItemRangeInserted(products.size - newProducts.size, newProducts.size)
                    } else {
                        rvProducts.adapter = ProductAdapter(products, catalogProducts)
                        adapter = rvProducts.adapter as ProductAdapter
                    }

                    if (products.isEmpty()) {
                        tvEmptyProducts.visibility = View.VISIBLE
                    } else {
                        tvEmptyProducts.visibility = View.GONE
                    }
                    // Uses the page and limit the server reports. For total 45 and limit 20, page
                    // 2 covers 40 < 45 so more remain, and page 3 covers 60 so paging stops.
                    hasMorePages = (response.page * response.limit) < response.total
                }
                is CatalogResult.Error -> {
                    // A failed appended page shows nothing and leaves currentPage and hasMorePages
                    // as they were, so a later scroll asks for the same page again.
                    if (!append) {
                        progressProducts.visibility = View.GONE
                        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                    }
                }
                is CatalogResult.NetworkError -> {
                    if (!append) {
                        progressProducts.visibility = View.GONE
                        Toast.makeText(requireContext(), "Could not load products", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Runs after every result branch, so a failure does not block later loads.
            isLoading = false
        }
    }

    private fun loadMore() {
        if (isLoading || !hasMorePages) return
        loadProducts(page = currentPage + 1, append = true)
    }

    /**
     * Only the id, name and description come from the catalog item; the other fields are fixed
     * placeholders. A blank description trims to empty and shows "—".
     */
    private fun CatalogProduct.toProductUI(): ProductUI {
        return ProductUI(
            productId = id,
            brand = "Norlelia",
            name = this.name.toInitialCaps(),
            price = "View options",
            oldPrice = "₹ —",
            weight = description?.take(50)?.trim()?.takeIf { it.isNotEmpty() } ?: "—",
            discount = "—",
            imageRes = R.drawable.ic_placeholder_food
        )
    }

    companion object {
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val PAGE_SIZE = 20

        /**
         * Stores the ids in the arguments Bundle; loadProducts reads the category id from there
         * and returns without loading if it is missing.
         */
        fun newInstance(categoryId: String, categoryName: String): ProductFragment {
            return ProductFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_ID, categoryId)
                    putString(ARG_CATEGORY_NAME, categoryName)
                }
            }
        }
    }
}
