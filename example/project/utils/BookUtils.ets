import { Book } from '../model/Book';

export function formatPages(pages: number): string {
  return pages + ' pages';
}

export function totalPages(books: Book[]): number {
  let total = 0;
  for (const book of books) {
    total += book.pages;
  }
  return total;
}
